package com.dalvenor.claudeusage.ui

import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import androidx.compose.ui.graphics.Color
import com.dalvenor.claudeusage.data.Pace
import kotlin.math.abs

/** Shared visual vocabulary. */
object Grammar {
    /** Font-size ratio of the percent sign to its number. */
    const val PCT_SCALE: Float = 0.58f

    /** Tabular + lining figures for every aligned numeral. */
    const val FIGURE_FEATURES: String = "tnum, lnum"

    /** vs-under / vs-over pace colors. */
    fun vsUnder(dark: Boolean): Color =
        if (dark) Color(0xFF9CCC65) else Color(0xFF2E7D32)

    fun vsOver(dark: Boolean): Color =
        if (dark) Color(0xFFFF5252) else Color(0xFFC62828)

    /** Full-strength ink used by on-pace surfaces. */
    fun ink(dark: Boolean): Color =
        if (dark) Color(0xFFECECEC) else Color(0xFF1F1F1F)

    /** Resolve a vsTone to its color. */
    fun vsColor(tone: PaceText.VsTone, dark: Boolean, onInk: Color, usage: Color): Color =
        when (tone) {
            PaceText.VsTone.UNDER -> vsUnder(dark)
            PaceText.VsTone.OVER -> vsOver(dark)
            // ON and USAGE use colors the caller passes in, not fixed theme colors.
            PaceText.VsTone.ON -> onInk
            PaceText.VsTone.USAGE -> usage
        }

    /**
     * Shrinks a trailing percent sign to [PCT_SCALE] of its number's size.
     * Text that does not end in a digit followed by '%' is returned unchanged.
     */
    fun smallPercent(figure: CharSequence): CharSequence {
        // The length check keeps the index in range. "5%" gets the span, while "%" and "a%" come
        // back unchanged.
        if (figure.length < 2 || figure.last() != '%' || !figure[figure.length - 2].isDigit()) {
            return figure
        }
        // Only the final character is spanned, so the digits keep their full size.
        return SpannableString(figure).also { sb ->
            sb.setSpan(RelativeSizeSpan(PCT_SCALE), sb.length - 1, sb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * End-mark color for the usage bar. ROUND has no mark color; LINE uses the
     * fill. PACE needs both percents: within ±5 of pace (or with either percent
     * missing) it is the ink color, else under=green / over=red.
     */
    fun endMarkColor(
            mark: UsageEndMark,
            usedPct: Double?,
            elapsedPct: Double?,
            fill: Color,
            dark: Boolean): Color? =
        when (mark) {
            UsageEndMark.ROUND -> null
            UsageEndMark.LINE -> fill
            UsageEndMark.PACE -> when {
                // With either percent missing, pace cannot be judged, so the mark stays neutral.
                usedPct == null || elapsedPct == null -> ink(dark)
                // The band is inclusive: a pace magnitude of exactly 5.0 still counts as on pace.
                abs(Pace.pace(usedPct, elapsedPct)) <= 5.0 -> ink(dark)
                // When elapsed is ahead of used, the color is green. For example, used 30 and
                // elapsed 50 gives green if outside the band.
                elapsedPct > usedPct -> vsUnder(dark)
                else -> vsOver(dark)
            }
        }
}

package com.dalvenor.claudeusage.widgets

import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.notify.TextFit
import com.dalvenor.claudeusage.ui.PaceText
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Widget-side fit choice for the pace line. Widths come from [TextFit] and are converted to dp
 * with the current font scale, so the form is chosen for the size the row is drawn at.
 */
object PaceLineFit {

    /** Em-width of [line]'s text, as measured by [TextFit]. */
    fun emWidth(line: PaceText.PaceLine): Float = TextFit.em(line).toFloat()

    /** Em-width → dp at [sp] under the current [fontScale]. */
    fun widthDp(line: PaceText.PaceLine, sp: Float, fontScale: Float): Float =
            emWidth(line) * sp * fontScale

    /**
     * The pace line forms for one mark, built by [PaceText.paceLineForms] with `asRule = false`
     * and [Locale.US]. [zone] is passed explicitly so widget render paths do not depend on the
     * process default.
     */
    fun forms(mt: Pace.MarkTime?, resetsAt: Instant, nowMs: Long,
              zone: ZoneId): List<PaceText.PaceLine> =
            PaceText.paceLineForms(mt, resetsAt, nowMs, false, zone, Locale.US)

    data class Choice(val line: PaceText.PaceLine, val sp: Float)

    /**
     * The form [PaceText.fit] selects for [availDp] at [sp]; if that form does not fit, its size
     * is capped at [MIN_SP]. Null when [PaceText.fit] selects nothing.
     */
    fun choose(forms: List<PaceText.PaceLine>, availDp: Float, sp: Float, fontScale: Float): Choice? {
        // The predicate gets only text, so the form is looked up again by text; if texts repeat,
        // the first form with that text is measured.
        val selected = PaceText.fit(forms) { text ->
            widthDp(forms.first { it.text == text }, sp, fontScale) <= availDp
        } ?: return null
        // Measured again because the selected form may not fit; then its size is capped at MIN_SP,
        // e.g. 14sp becomes 10sp, while 9sp stays 9sp.
        val fits = widthDp(selected, sp, fontScale) <= availDp
        return Choice(selected, if (fits) sp else sp.coerceAtMost(MIN_SP))
    }

    data class Pick(val choice: Choice, val stamp: Boolean)

    /**
     * Column + stamp flow over [forms] at [sp]:
     *  1. with [hasStamp], if some form fits the column minus the stamp reservation → stamped
     *     mode, chosen by [choose] against that reduced width;
     *  2. else the whole column by [choose].
     * Null only when [forms] is empty.
     */
    fun pick(forms: List<PaceText.PaceLine>, colDp: Float, hasStamp: Boolean, sp: Float,
             fontScale: Float): Pick? {
        if (forms.isEmpty()) return null
        /**
         * Stamped mode needs some form to fit beside the stamp; at fontScale 1.0 the stamp takes
         * 66dp, leaving 134dp of a 200dp column.
         */
        if (hasStamp && forms.any { widthDp(it, sp, fontScale) <= colDp - stampDp(fontScale) }) {
            val stampedDp = colDp - stampDp(fontScale)
            return Pick(choose(forms, stampedDp, sp, fontScale)!!, stamp = true)
        }
        return Pick(choose(forms, colDp, sp, fontScale)!!, stamp = false)
    }

    /** Reserved stamp width in dp: the stamp text scaled by [fontScale], plus a fixed gap. */
    fun stampDp(fontScale: Float): Float =
            fontScale * STAMP_TEXT_DP + STAMP_GAP_DP

    /**
     * The gap is not multiplied by fontScale; only the stamp text grows with it.
     */
    private const val STAMP_GAP_DP = 8f

    private const val STAMP_TEXT_DP = 58f

    /** Size cap, in sp, for a chosen form that does not fit. */
    const val MIN_SP = 10f
}

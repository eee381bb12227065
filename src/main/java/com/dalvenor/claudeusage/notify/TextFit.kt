/*
 * Estimates text widths in em from fixed per-character weights, converts them to dp using the font
 * size and the user font scale, and uses those estimates to choose text forms and sizes that fit a
 * tile's text column. The column width is the content width minus the optional ring box, the gaps
 * and the measured figure. Pick asks PaceText for a form that fits at the requested size and can
 * fall back to STEP_DOWN_SP.
 */
package com.dalvenor.claudeusage.notify

import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.PaceText.PaceLine

object TextFit {
    /**
     * Sums one weight per character. Order matters: narrow and wide letters are matched before the
     * general a–z and A–Z ranges, and unlisted characters count 0.50. Bold multiplies the total by
     * 1.03. For example, "5%" is 0.56 + 0.46 = 1.02 em.
     */
    fun em(s: String, bold: Boolean = false): Double {
        var w = 0.0
        for (c in s) {
            w += when {
                c.isDigit() -> 0.56
                c in "iltrfj" -> 0.30
                c in "mw" -> 0.86
                c in 'a'..'z' -> 0.54
                c in "WMO" -> 0.80
                c in 'A'..'Z' -> 0.62
                c == ' ' -> 0.25
                c == '\u00b7' -> 0.29
                c == ':' -> 0.23
                c == '%' -> 0.46
                c == '+' || c == '\u2212' -> 0.58
                else -> 0.50
            }
        }
        return w * if (bold) BOLD else 1.0
    }

    fun em(line: PaceLine): Double {
        // The tinted prefix is measured bold, and what remains after removing that prefix is
        // measured regular.
        val tinted = line.tinted ?: return em(line.text)
        return em(tinted, bold = true) + em(line.text.removePrefix(tinted))
    }

    fun widthDp(em: Double, sp: Float, fontScale: Float): Float =
        (em * sp * fontScale).toFloat()

    // T: PaceLine for figures, String for captions.
    data class Pick<T>(val form: T, val sp: Float)

    private fun <T> pick(
        choose: ((T) -> Boolean) -> T?,
        widthEm: (T) -> Double,
        availDp: Float,
        sp: Float,
        fontScale: Float,
    ): Pick<T>? {
        // Builds a predicate that tests a form's dp width at size allowed against availDp.
        fun fits(allowed: Float) = { form: T -> widthDp(widthEm(form), allowed, fontScale) <= availDp }
        // A null from choose means no form was chosen, so the whole pick is null.
        val form = choose(fits(sp)) ?: return null
        if (fits(sp)(form)) return Pick(form, sp)
        // Once at or below 10 sp there is no smaller size, so the form is returned even if it
        // overflows.
        if (sp <= STEP_DOWN_SP) return Pick(form, sp)
        // Chooses again with the predicate at 10 sp; a null result here throws.
        return Pick(choose(fits(STEP_DOWN_SP))!!, STEP_DOWN_SP)
    }

    /**
     * PaceText.fit tests texts, so the predicate maps each text back to the first form with that
     * text.
     */
    fun paceLine(forms: List<PaceLine>, availDp: Float, sp: Float, fontScale: Float): Pick<PaceLine>? =
        pick({ fits -> PaceText.fit(forms) { fits(forms.first { f -> f.text == it }) } }, ::em, availDp, sp, fontScale)

    fun caption(forms: List<String>, availDp: Float, sp: Float, fontScale: Float): Pick<String>? =
        pick({ fits -> PaceText.fitText(forms, fits) }, ::em, availDp, sp, fontScale)

    // Width left for the text column once the ring box (with its gap), the column
    // gap and the figure are taken out of the content width.
    fun columnDp(contentDp: Float, ringBoxDp: Float?, figureDp: Float): Float =
        contentDp - (if (ringBoxDp != null) ringBoxDp + COLUMN_GAP_DP else 0f) - COLUMN_GAP_DP - figureDp

    fun figureEm(figure: String): Double {
        // The em dash figure takes a fixed 1.0 em.
        if (figure == "\u2014") return NO_LIMIT_FIGURE_EM
        // The percent sign is weighted 0.267 rather than 0.46, then the track multiplies the
        // total. For example, "42%" gives (0.56 + 0.56 + 0.267) × 1.04 ≈ 1.44 em.
        val pct = figure.endsWith("%")
        val body = if (pct) figure.dropLast(1) else figure
        return (em(body) + if (pct) PERCENT_MARK_EM else 0.0) * FIGURE_FONT_TRACK
    }

    // Text column width of the collapsed tile, with the figure at the single-figure size.
    fun collapsedColumnDp(sw: Int, hasRing: Boolean, figure: String, spToDp: SpToDp): Float = columnDp(
        Duet.contentDp(sw),
        if (hasRing) RING_BOX_DP else null,
        (figureEm(figure) * spToDp.dp(SINGLE_FIGURE_SP)).toFloat(),
    )

    // Expanded tiles gain EXPANDED_EXTRA_DP of content; the ring box widens when its
    // time line needs more room than the ring itself.
    fun expandedColumnDp(
        sw: Int,
        hasRing: Boolean,
        ringTime: String?,
        figure: String,
        figureSp: Float,
        spToDp: SpToDp,
    ): Float {
        val content = Duet.contentDp(sw) + EXPANDED_EXTRA_DP
        // The box is at least 44 dp. A ringTime of 5 em needs 55 dp and widens it; a null time
        // measures 0.
        val ringBoxDp = if (hasRing) Math.max(RING_BOX_DP, (TIME_LINE_DP * em(ringTime ?: "")).toFloat()) else null
        return columnDp(content, ringBoxDp, (figureEm(figure) * spToDp.dp(figureSp)).toFloat())
    }

    /**
     * For example, columnDp 100 and cap 90 give min(96.5, 90) = 90.
     */
    fun fitDp(columnDp: Float, capDp: Float): Float = minOf(columnDp * FIT_FACTOR, capDp)

    fun duetLabelMaxDp(hasRing: Boolean): Float = if (hasRing) 142f else DUET_LABEL_MAX_DP

    fun titleKeepsWindow(title: String, columnDp: Float, labelDp: Float, labelMaxDp: Float = Float.MAX_VALUE): Boolean {
        // Measured bold at the label size without font scale, and it must leave 18 dp for the
        // mark.
        val width = widthDp(em(title, bold = true), labelDp, 1f)
        return width <= minOf(columnDp - LABEL_MARK_DP, labelMaxDp)
    }

    fun interface SpToDp { fun dp(sp: Float): Float }

    const val FIT_FACTOR = 0.965f
    const val STEP_DOWN_SP = 10f
    const val COLUMN_GAP_DP = 14f
    const val RING_BOX_DP = 44f
    const val SINGLE_FIGURE_SP = 32f
    const val SINGLE_EXPANDED_FIGURE_SP = 44f
    const val DUET_EXPANDED_FIGURE_SP = 24f
    const val COLLAPSED_COLUMN_DP = 142f
    const val COLLAPSED_TITLE_SP = 13f
    const val EXPANDED_TITLE_SP = 14f
    // room kept beside the title for its mark
    const val LABEL_MARK_DP = 18f
    const val EXPANDED_EXTRA_DP = 24f
    const val EXPANDED_COLUMN_DP = 141f
    const val DUET_EXPANDED_COLUMN_DP = 186f
    const val DUET_LABEL_MAX_DP = 200f
    // text size of the ring's time line
    const val TIME_LINE_DP = 11f
    private const val PERCENT_MARK_EM = 0.267
    private const val NO_LIMIT_FIGURE_EM = 1.0
    private const val BOLD = 1.03
    private const val FIGURE_FONT_TRACK = 1.04
}

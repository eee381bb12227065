package com.dalvenor.claudeusage.ui

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Layout model for the popup charts' grid: column count, horizontal and vertical lines, the "now"
 *  column and the column ordinal labels. Pure functions. */
object DayGrid {
    /** Minimum gap between an ordinal label and the "now" stamp. */
    const val NOW_GAP = 6f
    /** Minimum gap between an ordinal label and the start / end stamps. */
    const val END_GAP = 4f
    /** Ordinal labels are skipped when a column is narrower than this. */
    const val DROP_BELOW_COLUMN = 14f

    private const val FIVE_HOURS_MS = 5L * 3_600_000L
    /**
     * 3,600,000 ms per hour; a span of exactly 12 hours still gets 5 columns.
     */
    private const val TWELVE_HOURS_MS = 12L * 3_600_000L

    /** 5 columns for windows up to 12 hours, else 7. */
    fun columns(spanMs: Long): Int = if (spanMs <= TWELVE_HOURS_MS) 5 else 7

    /** Percent levels of the n horizontal lines, evenly spaced up to 100. */
    fun horizontals(n: Int): List<Double> = (1..n).map { it * 100.0 / n }

    /** Time of the k-th vertical line: k=0 is the window start, k=n its end. */
    fun verticalAt(windowStartMs: Long, spanMs: Long, k: Int, n: Int = columns(spanMs)): Long =
        windowStartMs + spanMs * k / n

    /** 1-based column containing `nowMs`, clamped to 1..n. */
    fun nowColumn(windowStartMs: Long, spanMs: Long, nowMs: Long, n: Int = columns(spanMs)): Int {
        // The 1e-9 nudge keeps an exact boundary from flooring one column low. For example, with
        // start 0, a 5 h span, n=5 and now at 1 h, 0.2*5=1.0 gives column 2.
        val column = floor(((nowMs - windowStartMs).toDouble() / spanMs.toDouble()) * n + 1e-9).toInt() + 1
        // A now before the start clamps to 1, and one past the end clamps to n.
        return column.coerceIn(1, n)
    }

    /** One column's bottom label: its text, 1-based column, centre x, and whether it is drawn / bold. */
    data class Ordinal(val text: String, val column: Int, val drawn: Boolean, val centreX: Float, val bold: Boolean)

    /** The labels for columns 2 until n, each centred on its column.
     *
     *  A label is drawn only when the column is at least `dropBelowColumn` wide, it keeps `nowGap` from
     *  the "now" stamp (if any) and `endGap` from the start / end stamps. A drawn label in `nowColumn`
     *  is bold.
     */
    fun ordinals(
        n: Int,
        plotWidth: Float,
        startWidth: Float,
        endWidth: Float,
        ordinalWidth: (String) -> Float,
        nowX: Float?,
        nowWidth: Float,
        nowColumn: Int,
        nowGap: Float = NOW_GAP,
        endGap: Float = END_GAP,
        dropBelowColumn: Float = DROP_BELOW_COLUMN,
    ): List<Ordinal> {
        val columnWidth = plotWidth / n

        /**
         * Columns 1 and n are never labelled; the list is empty when n < 3.
         */
        return (2 until n).map { k ->
            val text = k.toString()
            // Centre of 1-based column k. For example, with plotWidth 300 and n=5, k=2 sits at 90.
            val centreX = (k - 0.5F) * plotWidth / n
            val half = ordinalWidth(text) / 2
            val left = centreX - half
            val right = centreX + half
            // With no now stamp, this check always passes.
            val clearOfNow = nowX == null || gap(left, right, nowX - nowWidth / 2, nowX + nowWidth / 2) >= nowGap
            val clearOfStarts = gap(left, right, 0f, startWidth) >= endGap
            val clearOfEnd = gap(left, right, plotWidth - endWidth, plotWidth) >= endGap
            // The width test applies to every column: plotWidth 60 with n=5 gives 12, so no label
            // is drawn.
            val drawn = columnWidth >= dropBelowColumn && clearOfNow && clearOfStarts && clearOfEnd
            // An undrawn label is never bold, so a now in column 1 or n bolds nothing.
            Ordinal(text, k, drawn, centreX, bold = drawn && k == nowColumn)
        }
    }

    /** Gap between the intervals `[aLeft, aRight]` and `[bLeft, bRight]` (negative if they overlap). */
    fun gap(aLeft: Float, aRight: Float, bLeft: Float, bRight: Float): Float = max(aLeft, bLeft) - min(aRight, bRight)
}

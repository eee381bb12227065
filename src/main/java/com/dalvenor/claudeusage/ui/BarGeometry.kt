package com.dalvenor.claudeusage.ui

import kotlin.math.max

/**
 * The usage bar's proportions, independent of pixel sizes or colours.
 */
object BarGeometry {
    /** fraction of the bar the fill covers */
    fun fillFraction(percent: Double): Float =
        (percent.coerceIn(0.0, 100.0) / 100.0).toFloat()

    /** fraction along the bar where the pace tick sits */
    fun tickFraction(elapsedPercent: Double): Float =
        (elapsedPercent.coerceIn(0.0, 100.0) / 100.0).toFloat()

    /** tick width: 0.31 of the bar height, at least 2px */
    fun tickWidth(heightPx: Float): Float =
        max(2f, heightPx * 0.31f)

    /**
     * Where the over-pace segment starts and ends along the bar, as fractions — null when there's no
     * segment to show (disabled, missing data, or percent no more than 3 points above elapsed).
     */
    fun redSegment(percent: Double?, elapsedPercent: Double?, enabled: Boolean = true): Pair<Float, Float>? {
        if (!enabled) return null
        if (percent == null || elapsedPercent == null) return null
        // The segment needs more than a 3-point lead, e.g. 53% used at 50% elapsed shows none, 54%
        // does.
        if (percent <= elapsedPercent + 3) return null
        val tickAt = tickFraction(elapsedPercent)
        val fillEnd = fillFraction(percent)
        // Clamping can erase the lead. For percent 120 and elapsed 100, both fractions are 1.0, so
        // there is no segment.
        if (fillEnd <= tickAt) return null
        return tickAt to fillEnd
    }

    /** the tick needs both a percent and an elapsed figure */
    fun showTick(percent: Double?, elapsedPercent: Double?): Boolean =
        percent != null && elapsedPercent != null

    /**
     * How far past the bar's top and bottom edges the tick sticks out.
     */
    fun tickOverhang(heightPx: Float): Float = heightPx * 0.3f
}

package com.dalvenor.claudeusage.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Maps chart-space coordinates (time along one axis, percent-used along the other) into this
 * composable's drawing box, in both [ChartOrientation]s.
 */
internal class SparkGeometry(
    w: Float,
    h: Float,
    density: Density,
    private val windowStartMs: Long,
    private val windowEndMs: Long,
    val orientation: ChartOrientation = ChartOrientation.ACROSS,
    linesOnly: Boolean = false,
) {
    private val down = orientation == ChartOrientation.DOWN

    val plotLeft = 0f
    val plotRight = w
    /**
     * DOWN reserves no top inset or bottom axis strip; linesOnly drops only the axis strip.
     */
    val plotTop = if (down) 0f else with(density) { TOP_INSET.toPx() }
    val plotBottom = h - if (down || linesOnly) 0f else with(density) { AXIS_HEIGHT.toPx() }

    /**
     * Clamped to at least 1 ms so a zero or reversed window never divides by zero in x().
     */
    private val spanMs = (windowEndMs - windowStartMs).coerceAtLeast(1L)

    private val timeFrom = if (down) plotTop else plotLeft
    private val timeTo = if (down) plotBottom else plotRight

    /**
     * False when the box is too small to fit the inset and axis strip, leaving an empty or
     * inverted plot.
     */
    val usable: Boolean get() = plotRight > plotLeft && plotBottom > plotTop

    /** The x pixel (ACROSS) or y pixel (DOWN) on which time [t] sits. */
    fun x(t: Long): Float {
        // Times outside the window pin to its edges. Example: window 0..1000 ms, t=250 gives
        // f=0.25; across 200 px that is x=50.
        val f = ((t - windowStartMs).toDouble() / spanMs).coerceIn(0.0, 1.0).toFloat()
        return timeFrom + f * (timeTo - timeFrom)
    }

    fun y(pct: Double): Float {
        val f = (pct / 100.0).coerceIn(0.0, 1.0).toFloat()
        // ACROSS draws 100% at plotTop, so the value axis is flipped; DOWN grows percent from left
        // to right.
        return if (down) plotLeft + f * (plotRight - plotLeft) else plotBottom - f * (plotBottom - plotTop)
    }

    fun point(t: Long, pct: Double): Offset =
        if (down) Offset(y(pct), x(t)) else Offset(x(t), y(pct))

    /** A line running perpendicular to the time axis at time [t] (ACROSS: vertical, DOWN: horizontal). */
    fun timeLine(t: Long): Pair<Offset, Offset> {
        val c = x(t)
        return if (down) Offset(plotLeft, c) to Offset(plotRight, c)
        else Offset(c, plotTop) to Offset(c, plotBottom)
    }

    /** A line running parallel to the time axis at percent [pct] (ACROSS: horizontal, DOWN: vertical). */
    fun valueLine(pct: Double): Pair<Offset, Offset> {
        val c = y(pct)
        return if (down) Offset(c, plotTop) to Offset(c, plotBottom)
        else Offset(plotLeft, c) to Offset(plotRight, c)
    }

    /** The even-pace percent (see [evenPacePercent]) at time [t]. */
    fun paceAt(t: Long): Double = evenPacePercent(t, windowStartMs, windowEndMs)

    /** Nearest sample to [pos] along the time axis, or null when [samples] is empty. */
    fun nearestSample(pos: Float, samples: List<Pair<Long, Double>>): Pair<Long, Double>? =
        samples.minByOrNull { abs(x(it.first) - pos) }

    companion object {
        val AXIS_HEIGHT = 15.dp
        val TOP_INSET = 12.dp
    }
}

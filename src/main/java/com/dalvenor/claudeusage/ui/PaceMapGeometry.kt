package com.dalvenor.claudeusage.ui

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure geometry for the weekly pace map, in dp; `dpPx` converts to px at draw time.
 */
object PaceMapGeometry {
    const val LEFT_DP = 30f; const val RIGHT_DP = 10f
    const val TOP_DP = 12f; const val BOTTOM_DP = 26f
    const val AXIS_GAP_DP = 5f
    const val AXIS_MARGIN_DP = 1f

    /** Left inset: at least [LEFT_DP], wide enough to fit [axisLabelPx] plus gap and margin. */
    fun leftPx(axisLabelPx: Float, dpPx: Float): Float =
        maxOf(LEFT_DP * dpPx, axisLabelPx + (AXIS_GAP_DP + AXIS_MARGIN_DP) * dpPx)

    /** Plot rect in px for a canvas of [width] x [height]. */
    fun frame(width: Float, height: Float, dpPx: Float, axisLabelPx: Float = 0f) =
        Frame(leftPx(axisLabelPx, dpPx), width - RIGHT_DP * dpPx,
            TOP_DP * dpPx, height - BOTTOM_DP * dpPx)

    data class Frame(val left: Float, val right: Float, val top: Float, val bottom: Float) {
        fun x(gonePct: Double) =
            left + (right - left) * (gonePct.coerceIn(0.0, 100.0) / 100f).toFloat()

        /** y=0 (nothing used) at the bottom axis, y=100 at the top. */
        fun y(usedPct: Double) =
            bottom - (bottom - top) * (usedPct.coerceIn(0.0, 100.0) / 100f).toFloat()
    }

    /**
     * The actual-usage trail, normalized to the week-elapsed axis. [samples] are `(epochMillis,
     * weeklyPct)` history in any order; only points inside `[resetMs - weekMs, resetMs]` count.
     * The live anchor `(gonePct -> usedPct)` is appended last so the line ends exactly at the dot,
     * and any history point past `gonePct` is dropped (the trail must never run ahead of "now").
     */
    fun trail(
        samples: List<Pair<Long, Double>>,
        resetMs: Long,
        weekMs: Long,
        gonePct: Double,
        usedPct: Double,
    ): List<Pair<Double, Double>> {
        // weekMs must be positive. With zero the x mapping becomes NaN, and NaN fails the gonePct
        // filter.
        val start = resetMs - weekMs
        val points = samples.asSequence()
            .filter { it.first in start..resetMs }
            .sortedBy { it.first }
            // clamp to the axis so an over-limit reading can't draw above the top of the plot.
            .map { (t, v) -> ((t - start) * 100.0 / weekMs) to v.coerceIn(0.0, 100.0) }
            .filter { it.first <= gonePct }
            .toMutableList()
        // The anchor is added after the gonePct filter, so the trail always ends at the live dot.
        // With no usable samples it is that single point.
        points.add(gonePct to usedPct.coerceIn(0.0, 100.0))
        return points
    }

    data class Rect(val x: Float, val y: Float, val w: Float, val h: Float) {
        val right get() = x + w
        val bottom get() = y + h
    }

    /** A trail dot's tap box: a square of half-side [DOT_HIT_DP] around its [cx],[cy]. */
    fun dotBox(cx: Float, cy: Float, d: Float): Rect {
        val half = DOT_HIT_DP * d
        return Rect(cx - half, cy - half, 2 * half, 2 * half)
    }

    /** Half the side of a dot's tap box (see [dotBox]). */
    private const val DOT_HIT_DP = 7f

    /** "Even pace" label anchor: a spot on the fixed diagonal, off the glyphs and off any dot. */
    data class EvenPlacement(val atPct: Double, val rect: Rect)

    /** AABB overlap, widened by [pad]. Rects that merely touch do not count as a hit
     *  unless [pad] is positive. */
    private fun hit(a: Rect, b: Rect, pad: Float) =
        a.x < b.right + pad && b.x < a.right + pad &&
            a.y < b.bottom + pad && b.y < a.bottom + pad

    /** The label's preferred spot: 62% along the diagonal. */
    private const val EVEN_PACE_PCT = 62.0
    /** How many 6% steps each way the diagonal is scanned before giving up. */
    private const val EVEN_PACE_SCAN_STEPS = 8
    /** Bounds of the scanned spots along the diagonal, in percent. */
    private const val EVEN_PACE_MIN_PCT = 12.0
    private const val EVEN_PACE_MAX_PCT = 90.0

    /**
     * Put "Even pace" on the diagonal: scan out from the centre position ([EVEN_PACE_PCT]),
     * alternating above and below it, and take the first spot whose label rect overlaps no
     * rect in [dots] and keeps at least one px clear of every rect in [fixed].
     * Nothing free -> the centre spot.
     */
    fun evenPace(
        f: Frame, d: Float, w: Float, h: Float,
        dots: List<Rect>, fixed: List<Rect>,
    ): EvenPlacement {
        // Angle of the diagonal in px. Screen y grows downward, so an up-right diagonal gives a
        // negative alpha, which placeAt relies on to lift the label upward.
        val alpha = atan2((f.y(100.0) - f.y(0.0)).toDouble(), (f.x(100.0) - f.x(0.0)).toDouble())
        val absCos = abs(cos(alpha)).toFloat()
        val absSin = abs(sin(alpha)).toFloat()
        // Half-extents of the bounding box of a w x h rect rotated by alpha. For example, at 45
        // degrees with w=40 and h=10, ex = ey = 25 * 0.707, about 17.7.
        val ex = w / 2 * absCos + h / 2 * absSin   // rotated footprint of the label rect
        val ey = w / 2 * absSin + h / 2 * absCos

        for (step in 0..2 * EVEN_PACE_SCAN_STEPS) {
            val sign = if (step % 2 == 0) 1 else -1
            // The candidate order is 62, 56, 68, 50, 74, and so on in 6% steps. The last
            // candidate, at step 16, is 62+48=110.
            val pct = EVEN_PACE_PCT + sign * ((step + 1) / 2) * 6.0
            // Out-of-range spots are skipped, not clamped, so the scan keeps going on the other
            // side. The highest spot tried is 86 and the lowest is 14.
            if (pct < EVEN_PACE_MIN_PCT || pct > EVEN_PACE_MAX_PCT) continue
            val box = placeAt(f, d, h, alpha, ex, ey, pct)
            if (dots.any { hit(box, it, 0f) }) continue          // dots: no padding
            if (fixed.any { hit(box, it, 1f) }) continue         // glyphs: one px of clear air
            return EvenPlacement(pct, box)
        }
        // This fallback is not checked against dots or glyphs, so it may overlap them.
        return EvenPlacement(EVEN_PACE_PCT, placeAt(f, d, h, alpha, ex, ey, EVEN_PACE_PCT))
    }

    /** The label rect at [pct] along the diagonal, lifted perpendicular (upward) off the line. */
    private fun placeAt(
        f: Frame, dpPx: Float, h: Float, alpha: Double,
        ex: Float, ey: Float, pct: Double,
    ): Rect {
        val px = f.x(pct)
        val py = f.y(pct) - AXIS_GAP_DP * dpPx   // label rides just above the line
        val half = h / 2
        // The centre moves h/2 along the normal. With a negative alpha that normal points up and
        // to the left.
        val cx = px + half * sin(alpha).toFloat()
        val cy = py - half * cos(alpha).toFloat()
        return Rect(cx - ex, cy - ey, ex * 2, ey * 2)
    }
}

package com.dalvenor.claudeusage.ui

import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.data.Projection
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The pace map's display rules, kept free of UI code: the figure an account point prints and
 * speaks, what the foot under the chart reports, the forecast each point carries, and how taps
 * and callouts are resolved.
 */
object PaceMapRules {

    /** How wide a touch target is, in dp. */
    const val TARGET_DP = 48f

    /** What one account contributes to the foot's counts. */
    data class Account(val usedPct: Double?, val clocked: Boolean)

    /**
     * The number beside the row, or null when there is no reading yet.
     *
     * Truncated rather than rounded, so a reading just under 100% never prints as 100%.
     */
    fun rowPrints(usedPct: Double?): String? = usedPct?.let { "${it.toInt()}%" }

    /** A reading under one whole percent. Shared between the points and the foot. */
    fun isQuiet(usedPct: Double?): Boolean =
        usedPct != null && usedPct.toInt() < 1

    /**
     * Whether this account is drawn as a point: it needs a reading, a clock, and must not be quiet.
     */
    fun isPlotted(usedPct: Double?, clocked: Boolean): Boolean =
        usedPct != null && clocked && !isQuiet(usedPct)

    /**
     * The line under the chart: what the axis means, how many accounts were left off and why,
     * and the empty-state message when nothing could be plotted.
     */
    data class Foot(
        val left: String,
        val count: String?,
        val empty: Empty?,
    )

    data class Empty(val title: String, val detail: String) {
        companion object {
            val MESSAGE = Empty("Nothing to plot yet", "every account is at 0% this week")
        }
    }

    fun foot(accounts: List<Account>): Foot {
        val quiet = accounts.count { isQuiet(it.usedPct) }
        // Every account lands in exactly one of quiet, blank or plotted: a quiet account without a
        // clock counts as quiet, not blank, so the three counts add up to the list size.
        val blank = accounts.count { it.usedPct == null || (!isQuiet(it.usedPct) && !it.clocked) }
        val plotted = accounts.count { isPlotted(it.usedPct, it.clocked) }

        val clauses = listOfNotNull(
            if (quiet > 0) "$quiet at 0%" else null,
            if (blank > 0) "$blank no reading" else null,
        )

        // Only when every account has a reading and all of them are quiet.
        val empty = if (plotted == 0 && quiet > 0 && blank == 0) Empty.MESSAGE else null

        return Foot(
            left = "each account's own week",
            count = clauses.takeIf { it.isNotEmpty() }?.joinToString(" · "),
            empty = empty,
        )
    }

    /**
     * The pill's figure, or null without a reading.
     *
     * A spent account prints "0%" in LEFT mode and "100%" otherwise; it is never compared to pace.
     * VS PACE falls back to the plain used figure when [Pace.vsPace] has no answer.
     */
    fun figure(mode: PaceText.Mode, usedPct: Double?, elapsedPct: Double?): String? {
        val used = usedPct ?: return null
        if (Pace.isSpent(used)) return "0%".takeIf { mode == PaceText.Mode.LEFT } ?: "100%"
        if (mode == PaceText.Mode.VS_PACE) Pace.vsPace(used, elapsedPct)?.let { return PaceText.signed(it) }
        if (mode == PaceText.Mode.LEFT) return "${Fmt.usageInt(used, true)}% left"
        return "${used.toInt()}%"
    }

    /** "${name} ${figure}" — e.g. "Work +14%". Null when there is nothing to print. */
    fun label(name: String, mode: PaceText.Mode, usedPct: Double?, elapsedPct: Double?): String? =
        figure(mode, usedPct, elapsedPct)?.let { "$name $it" }

    /**
     * The pill's tone: the pace tone in VS PACE mode for an account that is not spent, otherwise
     * the plain usage tone.
     */
    fun figureTone(mode: PaceText.Mode, usedPct: Double?, elapsedPct: Double?): PaceText.VsTone =
        if (mode == PaceText.Mode.VS_PACE && usedPct != null && !Pace.isSpent(usedPct))
            PaceText.vsPaceTone(usedPct, elapsedPct)
        else PaceText.VsTone.USAGE

    /**
     * What a screen reader speaks for a figure: the signs and the percent sign spelled out as words.
     */
    fun spokenFigure(figure: String): String = figure
        .replace("−", "minus ")
        .replace("+", "plus ")
        .replace("%", " percent")

    /** The spoken description of one point: its name, figure, line and forecast, skipping the missing ones. */
    fun spoken(
        name: String,
        figure: String?,
        line: String?,
        forecast: String?,
    ): String = listOfNotNull(name, figure?.let(::spokenFigure), line, forecast).joinToString(", ")

    /**
     * The estimate, if this reading can carry a forecast at all: it needs a reset time and must
     * not already be spent.
     */
    private fun forecastable(
        estimate: Projection.Estimate?,
        usedPct: Double?,
        resetMs: Long?,
    ): Projection.Estimate? {
        val e = estimate ?: return null
        // This rejects a null reset time up front, so the later `resetMs!!` in forecast, runsOut
        // and projection cannot throw.
        resetMs ?: return null
        if (Pace.isSpent(usedPct)) return null
        return e
    }

    /**
     * The forecast in words: when the limit is hit, if that happens before the reset, otherwise
     * the estimated reading at the reset.
     */
    fun forecast(
        estimate: Projection.Estimate?,
        usedPct: Double?,
        resetMs: Long?,
        nowMs: Long,
        use24h: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String? {
        val e = forecastable(estimate, usedPct, resetMs) ?: return null
        // The comparison is strict: a limit hit exactly at the reset counts as not running out and
        // prints the reading at reset instead, as runsOut and projection also do.
        e.hitsLimitAtMs?.takeIf { it < resetMs!! }?.let { hits ->
            return "100% at ${PaceText.dayClock(Instant.ofEpochMilli(hits), nowMs, use24h, zone, locale)}"
        }
        return "~${PaceText.halfUp(e.pctAtReset)}% at reset"
    }

    /** Whether the forecast hits the limit before the reset. Agrees with [forecast]. */
    fun runsOut(estimate: Projection.Estimate?, usedPct: Double?, resetMs: Long?): Boolean {
        val e = forecastable(estimate, usedPct, resetMs) ?: return false
        return e.hitsLimitAtMs?.let { it < resetMs!! } ?: false
    }

    /**
     * Where the forecast line ends, in the same week-gone and used percentages the point is drawn in.
     */
    data class ProjectionEnd(val weekGonePct: Double, val usedPct: Double, val runsOut: Boolean)

    /**
     * The forecast's end point: at the 100% wall when the limit is hit before the reset, otherwise
     * at the end of the week with the estimated reading, capped at 100%.
     */
    fun projection(
        estimate: Projection.Estimate?,
        usedPct: Double?,
        resetMs: Long?,
        windowLengthMs: Long,
    ): ProjectionEnd? {
        val e = forecastable(estimate, usedPct, resetMs) ?: return null
        val reset = resetMs!!
        e.hitsLimitAtMs?.takeIf { it < reset }?.let { hits ->
            val weekGone = ((hits - (reset - windowLengthMs)).toDouble() / windowLengthMs) * 100.0
            return ProjectionEnd(weekGone, 100.0, runsOut = true)
        }
        /**
         * The reading is capped so the line's end stays on the chart even when the estimate passes
         * 100%.
         */
        return ProjectionEnd(100.0, minOf(100.0, e.pctAtReset), runsOut = false)
    }

    /**
     * The part of a trail inside the last day before [gone], starting with a point interpolated at
     * the day's start. Empty when no point falls inside it.
     */
    fun lastDay(pts: List<Pair<Double, Double>>, gone: Double): List<Pair<Double, Double>> {
        // One day of a seven-day week, in percent of the week.
        val from = gone - 100.0 / 7
        // This assumes the trail is sorted by week-gone ascending, since the point before the
        // match is taken as the left end of the interpolation.
        val i = pts.indexOfFirst { it.first >= from }

        if (i < 0) return emptyList()

        return when (i) {
            // The whole trail already falls inside the last day, so no interpolated start point is
            // added.
            0 -> pts
            else -> {
                val (x0, y0) = pts[i - 1]
                val (x1, y1) = pts[i]
                // Two points at the same x would divide by zero, so the earlier point's y is used.
                // For example, with gone 50, from is about 35.71; between (30, 10) and (40, 20) t
                // is about 0.571 and y about 15.71.
                val t = if (x1 == x0) 0.0 else (from - x0) / (x1 - x0)
                listOf(from to (y0 + t * (y1 - y0))) + pts.subList(i, pts.size)
            }
        }
    }

    /** Whether a trail has enough points to be drawn. */
    fun hasTrail(trail: List<Pair<Double, Double>>): Boolean =
        trail.size >= 2

    data class Target(val key: String, val x: Float, val y: Float, val name: MapLabels.Rect?)

    /** The pinned and opened point after a tap. */
    data class Tap(val pinned: String?, val open: String?)

    /**
     * Pinning another point always clears the open one.
     */
    fun tap(pinned: String?, hit: String?): Tap = when {
        // A tap on nothing clears both.
        hit == null -> Tap(pinned = null, open = null)
        // A tap on the pinned point opens it.
        pinned == hit -> Tap(pinned = pinned, open = hit)
        // A tap on another point pins it.
        else -> Tap(pinned = hit, open = null)
    }

    /** The pin, kept only while its key is still among [keys]. */
    fun keepPin(pinned: String?, keys: List<String>): String? = pinned?.takeIf { it in keys }

    /**
     * The key of the point a tap lands on, or null.
     *
     * A point is hit within a [TARGET_DP] square around it, or on its name label, whose height is
     * grown to the same target size. Among several hits the nearest point wins.
     */
    fun hit(targets: List<Target>, atX: Float, atY: Float, density: Float): String? {
        // This is the target side in pixels. At density 2.0 it is 96 px, so a tap within 48 px
        // either way of the point counts.
        val sidePx = density * TARGET_DP

        fun dist(t: Target) =
            hypot((t.x - atX).toDouble(), (t.y - atY).toDouble())

        val on = targets.filter {
            val glyph = abs(atX - it.x) <= sidePx / 2 && abs(atY - it.y) <= sidePx / 2

            val name = it.name?.let { r ->
                val grow = maxOf(0.0, (sidePx - r.h) / 2.0)
                val x = atX.toDouble()
                val y = atY.toDouble()
                // The label is grown only vertically; horizontally it must be hit within its own
                // bounds.
                x >= r.x && x <= r.right && y >= r.y - grow && y <= r.bottom + grow
            } ?: false

            glyph || name
        }
        // Distance is measured to the point itself, even when the hit came through its label.
        return on.minByOrNull(::dist)?.key
    }

    /**
     * Where a callout of size [w] × [h] goes beside a dot: to the upper right by default, flipped
     * to the left or below when it would leave the bounds, then clamped inside them.
     */
    fun calloutOrigin(
        dotX: Float, dotY: Float, w: Float, h: Float,
        left: Float, top: Float, right: Float, bottom: Float,
        scale: Float,
    ): Pair<Float, Float> {
        // All offsets scale together; at scale 2 they are 20, 16 and 12.
        val reach = 10 * scale
        val stem = 8 * scale
        val margin = 6 * scale

        val xRight = dotX + reach
        val xLeft = dotX - reach - w
        val above = dotY - h - stem
        // The upper bound is kept at least `left` so coerceIn always gets a valid range, even when
        // the callout is wider than the bounds.
        val x = (if (xRight + w > right + margin) xLeft else xRight)
            .coerceIn(left, maxOf(left, right - w))

        // The callout may sit up to one margin above the top before it flips below the dot.
        val y = (if (above < top - margin) dotY + reach else above)
            .coerceIn(top - margin, maxOf(top - margin, bottom - h))

        return x to y
    }
}

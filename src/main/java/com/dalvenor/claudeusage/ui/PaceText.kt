package com.dalvenor.claudeusage.ui

import com.dalvenor.claudeusage.data.Pace
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Wording for the usage-vs-time pace read.
 *
 * The day-clock reset format is a user preference (24-hour vs 12-hour).
 */
object PaceText {

    /**
     * The band verdict, no allowance. SPENT has no band line of its own.
     */
    fun bandWords(band: Pace.Band): String? = when (band) {
        Pace.Band.ON_PACE -> "On pace"
        Pace.Band.ROOM_TO_SPARE -> "Room to spare"
        Pace.Band.USE_BEFORE_RESET -> "Use before reset"
        Pace.Band.SLOW_DOWN -> "Slow down"
        Pace.Band.NEARLY_OUT -> "Nearly out"
        Pace.Band.SPENT -> null
    }

    /** Just the allowance part: "≈10%/day" or "17% left, 57h". */
    fun allowance(a: Pace.Allowance): String = when (a) {
        is Pace.Allowance.PerDay -> if (a.pctPerDay < 1.0) "<1%/day"
            else "≈${a.pctPerDay.roundToInt()}%/day"
        is Pace.Allowance.Hours -> {
            // 5,400,000 ms is 1.5h, which rounds to 2. Under half an hour rounds to 0 and is shown
            // as "<1".
            val h = (a.msLeft / 3_600_000.0).roundToInt()
            "${a.pctLeft.roundToInt()}% left, ${if (h < 1) "<1" else h}h"
        }
    }

    /** Band + allowance for a bar's whisper: "Room to spare · ≈25%/day". */
    fun tight(band: Pace.Band, allowance: Pace.Allowance?): String? {
        val w = bandWords(band) ?: return null
        return if (allowance == null) w else "$w · ${allowance(allowance)}"
    }

    fun vsPaceFigure(usedPct: Double?, elapsedPct: Double?): String {
        if (usedPct == null) return "—"
        // The magnitude drops the sign, and vsPaceTone carries the direction. When vsPace yields
        // null, the truncated used figure is shown instead.
        return Pace.vsPace(usedPct, elapsedPct)?.let { "${it.absoluteValue}%" }
            ?: "${usedPct.toInt()}%"
    }

    fun vsPaceTone(usedPct: Double?, elapsedPct: Double?): VsTone {
        return Pace.vsPace(usedPct, elapsedPct)?.let {
            when {
                it > 0 -> VsTone.UNDER
                it < 0 -> VsTone.OVER
                else -> VsTone.ON
            }
        } ?: VsTone.USAGE
    }

    // ── Pace caption + notifications ───────────────────────────────────────
    //
    // The bar's pace caption and the notification's pace fragment each name
    // the same usage-vs-time distance in the active display mode, each with
    // its own phrasing. In Used mode the pace mark reads as its used value,
    // in Left mode as its left value (100 − mark). vs Pace names usage and
    // the mark but no distance between them. Elapsed rounds to nearest
    // (45h37m → 46), so the mark moves in 1% steps.

    enum class Mode(val key: String) {
        USED("used"), LEFT("left"), VS_PACE("vsPace");

        companion object {
            /**
             * A key matching no entry, including null, falls back to USED.
             */
            fun fromKey(key: String?): Mode = entries.firstOrNull { it.key == key } ?: USED
        }
    }

    enum class VsTone { UNDER, OVER, ON, USAGE }

    const val MINUS = "−"
    const val MAP_AHEAD   = "ahead of pace"
    const val MAP_BEHIND  = "behind pace"
    const val MAP_EVEN    = "even pace"
    const val MAP_RESET   = "reset"
    const val MAP_WEEK_START = "week start"
    const val MAP_FOOT_NOTE = "each account's own week"
    val MAP_ORDINALS = listOf("2", "3", "4", "5", "6")
    private const val DOT = " · "

    /**
     * Rounds halves up: 45.5 → 46, 45.49 → 45. The 1e-9 nudge lifts results like 45.4999999999
     * from floating-point arithmetic back up to 46. Callers pass only non-negative values.
     */
    internal fun halfUp(x: Double): Int = floor(x + 0.5 + 1e-9).toInt()
    fun markPct(elapsedPct: Double): Int = halfUp(elapsedPct)

    fun caption(mode: Mode, usedPct: Double?, elapsedPct: Double?): String? {
        if (usedPct == null || elapsedPct == null || Pace.isSpent(usedPct)) return null
        val mark = markPct(elapsedPct)
        if (mode == Mode.VS_PACE) return captionVsPace(usedPct.toInt(), mark)
        // mag comes from the unrounded diff, so mark and mag need not add up to the shown usage.
        // For used 20.4, elapsed 45.6: mark 46, mag halfUp(25.2) = 25.
        val diff = elapsedPct - usedPct
        val mag = halfUp(abs(diff))
        var side = when (mode) {
            Mode.LEFT -> "$mag to spare"
            else -> "$mag under"
        }
        // The on-mark check wins over both sides. Otherwise diff <= 0 reads as "over", so an exact
        // tie that onMark rejects still says "over".
        if (Pace.onMark(usedPct, elapsedPct)) side = "on it"
        else if (!(diff > 0.0)) side = "$mag over"
        // Left mode names the mark by what is left: elapsed 45.6 → mark 46 → "54% pace mark".
        val figure = if (mode == Mode.LEFT) 100 - mark else mark
        return "$figure% pace mark$DOT$side"
    }

    /**
     * Where the pace mark sits, named on the same scale as the face's own
     * figures — for the notification. Vs Pace names only usage and the mark,
     * never a distance between them. Null when pace is unavailable or spent,
     * like [caption].
     */
    fun notificationDistance(mode: Mode, usedPct: Double?, elapsedPct: Double?): String? {
        if (usedPct == null || elapsedPct == null || Pace.isSpent(usedPct)) return null
        val mark = markPct(elapsedPct)
        if (mode == Mode.VS_PACE) return "${usedPct.toInt()}% used (mark $mark%)"
        val diff = elapsedPct - usedPct
        val mag = halfUp(abs(diff))
        val figure = if (mode == Mode.LEFT) 100 - mark else mark
        if (Pace.onMark(usedPct, elapsedPct)) return "On the pace mark ($figure%)"
        return when (mode) {
            // A diff of exactly zero that onMark rejects falls to "over", matching caption.
            Mode.LEFT -> "$mag ${if (diff > 0) "to spare" else "over"} · pace mark $figure%"
            else -> if (diff > 0) "$mag under the pace mark ($figure%)"
                    else "$mag over the pace mark ($figure%)"
        }
    }

    /**
     * Where the pace mark is right now, written out: "On the pace mark",
     * "Pace catches up …" with the date and time, or a behind mark with the
     * gap as a tail ("2h 30m behind pace").
     */
    fun markReadout(
        mt: Pace.MarkTime?, use24h: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String? = when (mt) {
        null -> null
        Pace.MarkTime.On -> "On the pace mark"
        is Pace.MarkTime.Under -> "${behind(mt.agoMs)} behind pace"
        is Pace.MarkTime.Over -> {
            // In the 12-hour pattern, the AM/PM marker text comes from locale.
            val pattern = if (use24h) "EEE d MMM, HH:mm" else "EEE d MMM, h:mm a"
            "Pace catches up " +
                DateTimeFormatter.ofPattern(pattern, locale)
                    .withZone(zone).format(Instant.ofEpochMilli(mt.atMs))
        }
    }

    /** The behind duration, compact — "2h 30m", "3d 4h". */
    fun behind(ms: Long): String {
        // Integer division truncates: 9,000,000 ms → 150 min → "2h 30m". The days form drops
        // minutes, and anything under a minute reads "0m".
        val minutes = ms / 60_000
        val days = minutes / 1440
        val hours = (minutes % 1440) / 60
        if (days > 0) return "${days}d ${hours}h"
        if (hours > 0) return "${hours}h ${minutes % 60}m"
        return "${minutes}m"
    }

    fun signed(d: Int): String = when {
        d > 0 -> "+$d%"
        // Uses the typographic minus sign, not a hyphen.
        d < 0 -> "$MINUS${-d}%"
        else -> "0%"
    }

    fun unsigned(d: Int): String = "${abs(d)}%"

    fun toneOf(d: Int?): VsTone = when {
        d == null -> VsTone.USAGE
        d > 0 -> VsTone.UNDER
        d < 0 -> VsTone.OVER
        else -> VsTone.ON
    }

    fun vsPaceSigned(usedPct: Double?, elapsedPct: Double?): String {
        if (usedPct == null) return "—"
        return Pace.vsPace(usedPct, elapsedPct)?.let { signed(it) }
            ?: "${usedPct.toInt()}%"
    }

    /** A bare duration — "3h 52m", "2d 4h". No "to spare" / "behind": the faces carry words. */
    fun duration(ms: Long): String = behind(ms)

    /**
     * The day-clock reset label: a bare clock time for a reset later today,
     * otherwise the clock time prefixed with the weekday. 24-hour or 12-hour
     * per [use24h].
     */
    fun dayClock(
        reset: Instant, nowMs: Long, use24h: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        val clock = if (use24h) "HH:mm" else "h:mm a"
        val sameDay = resetsToday(reset, nowMs, zone)
        val fmt = DateTimeFormatter.ofPattern(if (sameDay) clock else "EEE $clock", locale)
        return fmt.withZone(zone).format(reset)
    }

    /**
     * Whether a reset lands on today's local date and is not already past.
     * Dates are compared in [zone], the same zone [dayClock] formats with.
     */
    fun resetsToday(reset: Instant, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val resetDay = reset.atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // A reset earlier today that has already passed does not count as today, so it gets the
        // weekday prefix.
        return resetDay == today && reset.toEpochMilli() >= nowMs
    }

    /**
     * A mark-read line: the full text, the tinted gap figure (if any), and its tone.
     */
    data class PaceLine(val text: String, val tinted: String?, val tone: VsTone)

    fun paceLine(mt: Pace.MarkTime?, reset: String): PaceLine? = when (mt) {
        null -> null
        Pace.MarkTime.On -> PaceLine("On the mark$DOT$reset", null, VsTone.ON)
        is Pace.MarkTime.Under -> {
            val figure = "${duration(mt.agoMs)} behind"
            PaceLine("$figure$DOT$reset", figure, VsTone.UNDER)
        }
        is Pace.MarkTime.Over -> {
            val figure = "${duration(mt.inMs)} ahead"
            PaceLine("$figure$DOT$reset", figure, VsTone.OVER)
        }
    }

    /** "resets 11pm" — the reset tail of a pace line. */
    fun resetsClause(dayClock: String): String = "resets $dayClock"

    /**
     * Every form of the mark-read, canonical first ("… · resets Wed 11pm"),
     * then the gap with the bare day clock and, for a reset on another day,
     * the weekday alone; the bare gap ("3h 52m ahead") last. Forms with the
     * same text are dropped.
     */
    fun paceLineForms(
        mt: Pace.MarkTime?, reset: Instant, nowMs: Long, use24h: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): List<PaceLine> {
        val day = dayClock(reset, nowMs, use24h, zone, locale)
        val canonical = paceLine(mt, resetsClause(day)) ?: return emptyList()
        val dayShort = buildList {
            add(day)
            // A reset later today already shows a bare clock, so the weekday-only form is added
            // only for other days.
            if (!resetsToday(reset, nowMs, zone)) {
                add(DateTimeFormatter.ofPattern("EEE", locale).withZone(zone).format(reset))
            }
        }
        // On the mark has no tinted gap, so its bare form is the plain words.
        val gapOnly = PaceLine(canonical.tinted ?: "On the mark", canonical.tinted, canonical.tone)
        // The !! holds because canonical being non-null means mt is non-null, and paceLine returns
        // null only for a null mt. distinctBy keeps the first form with a given text, so the
        // preference order survives.
        return (listOf(canonical) + dayShort.map { paceLine(mt, it)!! } +
            gapOnly).distinctBy { it.text }
    }

    /**
     * The first form whose text fits; if none fits, the last form.
     */
    fun fit(forms: List<PaceLine>, fits: (String) -> Boolean): PaceLine? =
        forms.firstOrNull { fits(it.text) } ?: forms.lastOrNull()

    fun fitText(forms: List<String>, fits: (String) -> Boolean): String? =
        forms.firstOrNull { fits(it) } ?: forms.lastOrNull()

    /**
     * Bar pace caption forms: the full [caption], then a shorter form without
     * the pace mark figure.
     */
    fun captionForms(mode: Mode, usedPct: Double?, elapsedPct: Double?): List<String> {
        val full = caption(mode, usedPct, elapsedPct) ?: return emptyList()
        val head = if (mode == Mode.VS_PACE) {
            "${usedPct!!.toInt()}% used"
        } else {
            val ep = elapsedPct!!; val up = usedPct!!
            val diff = ep - up; val mag = halfUp(abs(diff))
            when {
                // This mirrors caption's side order, so the short form always agrees with the full
                // one.
                Pace.onMark(up, ep) -> "On the mark"
                diff > 0 -> if (mode == Mode.LEFT) "$mag to spare" else "$mag under"
                else -> "$mag over"
            }
        }
        return listOf(full, head)
    }

    fun captionVsPace(usedFigure: Int, mark: Int): String =
        "$usedFigure% used$DOT$mark% pace mark"

    fun captionUsed(mark: Int, distance: Int, side: String): String =
        "$mark% pace mark$DOT" + when (side) {
            "on" -> "on it"
            "under" -> "$distance under"
            else -> "$distance over"
        }

    fun captionLeft(mark: Int, distance: Int, side: String): String =
        "${100 - mark}% pace mark$DOT" + when (side) {
            "on" -> "on it"
            "under" -> "$distance to spare"
            else -> "$distance over"
        }

    /**
     * Whether the bar's pace caption opens right of the pace mark: it does
     * when the mark position plus [gap] plus [captionWidth] still fits within
     * [barWidth]; otherwise the caption opens leftward. [gap] is the
     * mark-to-caption spacing.
     */
    fun captionRightOfMark(
        barWidth: Float, markPct: Double, captionWidth: Float, gap: Float = 5f,
    ): Boolean = markPct * barWidth / 100.0 + gap + captionWidth <= barWidth
}

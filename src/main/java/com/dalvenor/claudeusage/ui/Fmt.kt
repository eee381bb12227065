package com.dalvenor.claudeusage.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToInt

/** Time and figure wording shared by the screens, the notification and the share images. */
object Fmt {
    private fun fmt(pattern: String, instant: Instant, zone: ZoneId = ZoneId.systemDefault()) =
        DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).withZone(zone).format(instant)

    private fun clock(use24h: Boolean) = if (use24h) "HH:mm" else "h:mm a"

    /** How long ago [atMs] was: "just now", "5m ago", "2h ago", "3d ago". */
    fun ago(atMs: Long, nowMs: Long): String {
        val min = (nowMs - atMs).coerceAtLeast(0) / 60_000
        return when {
            min < 1 -> "just now"
            min < 60 -> "${min}m ago"
            min < 1440 -> "${min / 60}h ago"
            else -> "${min / 1440}d ago"
        }
    }

    /** Time left to [instant]: "in 2h 30m", "in 3d 4h"; "now" once past, "—" when unknown. */
    fun relIn(instant: Instant?): String {
        instant ?: return "—"
        val ms = instant.toEpochMilli() - System.currentTimeMillis()
        return if (ms <= 0) "now" else "in ${PaceText.duration(ms)}"
    }

    /** Clock time alone: "14:05" or "2:05 PM". */
    fun timeOnly(instant: Instant, use24h: Boolean): String = fmt(clock(use24h), instant)

    /** Weekday and clock: "Wed 14:05"; "—" when unknown. */
    fun dayTime(instant: Instant?, use24h: Boolean): String =
        instant?.let { fmt("EEE " + clock(use24h), it) } ?: "—"

    /** Short weekday: "Wed"; "—" when unknown. */
    fun weekday(instant: Instant?): String = instant?.let { fmt("EEE", it) } ?: "—"

    /** Day and month: "3 Mar". */
    fun dayMonth(instant: Instant): String = fmt("d MMM", instant)

    /** The widgets' clock in the locale's short time: bare for later today, else with the weekday. */
    fun widgetClock(instant: Instant, nowMs: Long, zone: ZoneId): String {
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(zone).format(instant)
        return if (PaceText.resetsToday(instant, nowMs, zone)) time else fmt("EEE ", instant, zone) + time
    }

    /** The whole-number figure of used %, or of left % when [left] (callers add "%"). */
    fun usageInt(pct: Double, left: Boolean): String =
        (if (left) (100.0 - pct).coerceAtLeast(0.0) else pct).roundToInt().toString()
}

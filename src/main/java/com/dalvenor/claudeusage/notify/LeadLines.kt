package com.dalvenor.claudeusage.notify

import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.data.UsageWindow
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.PaceText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure string/data builders for the five-hour-lead summary lines. Every selector is a
 * plain function of the usage windows, the display mode, the elapsed fraction and the
 * reset style, with no settings or Android dependencies.
 */
object LeadLines {

    private const val DOT = " · "

    const val NO_FIVE_HOUR = "No 5-hour window on this plan"
    const val NO_READING = "No reading yet"
    const val WEEKLY_NOT_STARTED = "Weekly not started"

    /** The ring's accessible label: the figure spoken as a sentence, or "no reading"
     * when the figure is the em-dash placeholder. */
    fun ringDescription(figure: String) =
        "5-hour window, " + if (figure == "—") "no reading"
        else figure.replace("%", " percent")

    /** The header title "{account} · Weekly". */
    fun headerTitle(accountLabel: String) =
        "$accountLabel${DOT}Weekly"

    // --- The central-tile clock strings ---

    /** The reset timestamp: a short day name when the reset is not today, otherwise a
     * clock time in 24-hour or 12-hour form. */
    fun dayOrClock(
        reset: Instant, nowMs: Long, use24h: Boolean,
        zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()
    ): String {
        // The today check comes first. A reset on another day shows only its day name, and use24h
        // matters only for same-day resets.
        val pattern = when {
            !PaceText.resetsToday(reset, nowMs, zone) -> "EEE"
            use24h -> "HH:mm"
            else -> "h:mm a"
        }
        // An Instant has no date or clock fields, so without withZone these patterns would throw.
        // The zone also decides which day and hour are shown.
        return DateTimeFormatter.ofPattern(pattern, locale).withZone(zone).format(reset)
    }

    /** The 5-hour countdown to the reset. Null when the session has no reading or no
     * recorded reset. */
    fun ringTimeLeft(session: UsageWindow?): String? =
        session?.resetsAt?.let(Fmt::relIn)

    /** "Out until {day} {time} · {rel}" for a spent week. */
    fun outUntil(weekly: UsageWindow, use24h: Boolean): String =
        "Out until ${Fmt.dayTime(weekly.resetsAt, use24h)}${DOT}${Fmt.relIn(weekly.resetsAt)}"

    /** The short form of [outUntil], without the relative time. */
    fun outUntilShort(weekly: UsageWindow, use24h: Boolean): String =
        "Out until ${Fmt.dayTime(weekly.resetsAt, use24h)}"

    /** The session line: "Back at …" while the session is binding, "Resets at …" when the
     * reset clock is preferred, otherwise the relative time first. Null without a
     * recorded reset. */
    fun sessionLine(
        session: UsageWindow?, binding: Boolean, resetClock: Boolean, use24h: Boolean
    ): String? = session?.resetsAt?.let {
        when {
            // Binding wins over resetClock, so a binding session always reads "Back at" whatever
            // the clock preference.
            binding -> "Back at ${Fmt.timeOnly(it, use24h)} · ${Fmt.relIn(it)}"
            resetClock -> "Resets at ${Fmt.timeOnly(it, use24h)} · ${Fmt.relIn(it)}"
            else -> "Resets ${Fmt.relIn(it)} · ${Fmt.timeOnly(it, use24h)}"
        }
    }

    /**
     * Names the weekly reset as the earliest time the 5-hour window can be used again.
     */
    fun spentWeekNote(weekly: UsageWindow, use24h: Boolean): String =
        "Weekly limit reached — 5h can’t be used until ${Fmt.dayTime(weekly.resetsAt, use24h)}"

    /** The projected time the session hits its limit, as a selector so the body builders
     * hold no copy. */
    fun sessionSecondLine(hitsLimitAtMs: Long?, use24h: Boolean): String? =
        hitsLimitAtMs?.let {
            "Projected to hit 100% at " +
                Fmt.timeOnly(Instant.ofEpochMilli(it), use24h)
        }

    // --- The value figure ---

    /** The body line's figure: the signed pace difference in VS_PACE mode, otherwise the
     * used or left percentage. */
    fun figure(pct: Double?, elapsed: Double?, mode: PaceText.Mode): String = when {
        // The null check must stay first so the pace helpers never get a missing percentage. "—"
        // is also the placeholder that ringDescription reads as "no reading".
        pct == null -> "—"
        mode == PaceText.Mode.VS_PACE -> PaceText.vsPaceSigned(pct, elapsed)
        else -> Fmt.usageInt(pct, mode == PaceText.Mode.LEFT) + "%"
    }

    /** The ring's centre figure. */
    fun ringFigure(pct: Double?, elapsed: Double?, mode: PaceText.Mode): String = when {
        // Same order as figure; only the VS_PACE form differs.
        pct == null -> "—"
        mode == PaceText.Mode.VS_PACE -> PaceText.vsPaceFigure(pct, elapsed)
        else -> Fmt.usageInt(pct, mode == PaceText.Mode.LEFT) + "%"
    }

    /** The ring's caption: "LEFT" in LEFT mode with a reading, otherwise none. */
    fun figureCaption(pct: Double?, mode: PaceText.Mode): String? =
        if (pct == null || mode != PaceText.Mode.LEFT) null else "LEFT"

    /** The weekly pace line, fitted to the available width. Null without a weekly
     * reading or recorded reset. */
    fun weeklyPace(
        weekly: UsageWindow?, now: Instant, use24h: Boolean, availDp: Float,
        sp: Float,
        fontScale: Float, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()
    ): TextFit.Pick<PaceText.PaceLine>? = weekly?.resetsAt?.let { reset ->
        // The weekly window spans seven days in milliseconds.
        val mark = Pace.markTime(
            weekly.percent, reset.toEpochMilli() - now.toEpochMilli(),
            604_800_000L, now.toEpochMilli()
        )
        // The time left is reset minus now. For example, a reset two days away gives 172,800,000
        // ms against the 604,800,000 ms window.
        TextFit.paceLine(
            PaceText.paceLineForms(mark, reset, now.toEpochMilli(), use24h, zone, locale),
            availDp, sp, fontScale
        )
    }

    /** The weekly caption, picked from its forms to fit the available width. Null without
     * a recorded weekly reset. */
    fun weeklyCaption(
        weekly: UsageWindow?, elapsed: Double?, mode: PaceText.Mode, availDp: Float,
        sp: Float, fontScale: Float
    ): TextFit.Pick<String>? = weekly?.resetsAt?.let {
        // The reset only gates the caption. Its value is not used; the forms depend on mode,
        // percentage and elapsed fraction.
        TextFit.caption(
            PaceText.captionForms(mode, weekly.percent, elapsed), availDp, sp, fontScale
        )
    }
}

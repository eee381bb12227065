package com.dalvenor.claudeusage.ui

import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.data.Projection
import com.dalvenor.claudeusage.data.UsageWindow
import java.time.Instant

/**
 * Pace copy and decisions for the overview cards. Pure: reset times and `now` are parameters.
 * Weekly copy goes through PaceText.
 */
object AppPace {
    /**
     * 604,800,000 ms. This is the full window length that Pace.markTime weighs the time left
     * against.
     */
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000
    private const val DOT = " · "

    data class Line(
        val text: String,
        /** the part of [text] to emphasise, if any */
        val emphasis: String? = null,
        val tone: PaceText.VsTone? = null,
        /** every pace line form available for this line */
        val forms: List<PaceText.PaceLine> = emptyList(),
    )

    /**
     * This goes negative once the reset time has passed. It is not clamped here.
     */
    private fun msLeft(resets: Instant, now: Instant): Long =
        resets.toEpochMilli() - now.toEpochMilli()

    /**
     * A weekly window with a percent and a reset time → its first pace line form; else null.
     */
    fun weeklyPaceLine(
        window: UsageWindow?,
        use24h: Boolean,
        now: Instant = Instant.now(),
    ): Line? {
        val w = window ?: return null
        val pct = w.percent ?: return null
        val resets = w.resetsAt ?: return null
        val left = msLeft(resets, now)
        val elapsed = Pace.markTime(pct, left, WEEK_MS, now.toEpochMilli())
        val forms = PaceText.paceLineForms(elapsed, resets, now.toEpochMilli(), use24h)
        /**
         * paceLineForms can return an empty list. Then there is no line, and the callers fall back
         * to their own text.
         */
        val f = forms.firstOrNull() ?: return null
        return Line(text = f.text, emphasis = f.tinted, tone = f.tone, forms = forms)
    }

    /** Bands from slow-down upwards count as over pace. */
    fun overPace(band: Pace.Band): Boolean =
        band == Pace.Band.SLOW_DOWN ||
            band == Pace.Band.NEARLY_OUT ||
            band == Pace.Band.SPENT

    /**
     * Weekly pace slot for an open week: spent → "Out until <when>"; no band → null; otherwise
     * weeklyPaceLine.
     */
    fun weeklyOpen(
        window: UsageWindow?,
        elapsed: Double?,
        use24h: Boolean,
        now: Instant = Instant.now(),
    ): Line? {
        val w = window ?: return null
        val pct = w.percent ?: return null
        val resets = w.resetsAt ?: return null
        // The band comes from the caller's elapsed figure. The line in the else branch is built
        // from an elapsed value recomputed from the reset time.
        return when (Pace.bandOrNull(pct, elapsed)) {
            null -> null
            Pace.Band.SPENT -> {
                val s = "Out until ${Fmt.dayTime(resets, use24h)}"
                // The whole sentence is the emphasis.
                Line(s, s)
            }
            else -> weeklyPaceLine(window, use24h, now)
        }
    }

    /** Weekly pace slot when folded: Starts → Resets → pace. */
    fun weeklyFolded(
        window: UsageWindow?,
        elapsed: Double?,
        use24h: Boolean,
        now: Instant = Instant.now(),
    ): Line {
        // Without a window or a reset time, the week has not started yet.
        val w = window ?: return Line("Starts when a message is sent")
        val resets = w.resetsAt ?: return Line("Starts when a message is sent")
        // A reset time without a percent still shows when the week resets.
        val pct = w.percent ?: return Line("Resets ${Fmt.relIn(resets)}")
        return when (Pace.bandOrNull(pct, elapsed)) {
            null -> Line("Resets ${Fmt.relIn(resets)}")
            Pace.Band.SPENT -> {
                val s = "Out until ${Fmt.dayTime(resets, use24h)}"
                Line(s, s)
            }
            else -> weeklyPaceLine(window, use24h, now)
                ?: Line("Resets ${Fmt.relIn(resets)}")
        }
    }

    /** 5h slot: "Resets …" plus the on-track forecast; only the 100% hit time is emphasised. */
    fun sessionFolded(window: UsageWindow?, estimate: Projection.Estimate?, use24h: Boolean): Line {
        val r = window?.resetsAt ?: return Line("Starts when a message is sent")
        val resets = "Resets ${Fmt.relIn(r)}"
        val e = estimate ?: return Line(resets)
        // A missing percent counts as 0, so the forecast is still shown.
        if ((window.percent ?: 0.0) >= 100) return Line(resets) // already at the limit: no forecast
        val hit = e.hitsLimitAtMs
        if (hit != null) {
            val piece = "on track for 100% at " +
                Fmt.timeOnly(Instant.ofEpochMilli(hit), use24h)
            return Line("$resets$DOT$piece", emphasis = piece)
        }
        // Without a hit time, the projected percent at reset is shown truncated, e.g. 87.9 →
        // "~87%".
        return Line("$resets${DOT}on track for ~${e.pctAtReset.toInt()}%")
    }

    /**
     * 5h line: sessionFolded with its first letter lowercased; null without a reset time or percent.
     */
    fun fiveHourLine(window: UsageWindow?, estimate: Projection.Estimate?, use24h: Boolean): Line? {
        val w = window ?: return null
        // Both values are required here, even though sessionFolded would still produce a line
        // without a percent.
        if (w.resetsAt == null || w.percent == null) return null
        val f = sessionFolded(window, estimate, use24h)
        // Only the first character changes. The emphasis starts with "on track", so it still
        // matches the text.
        return f.copy(text = f.text.replaceFirstChar { it.lowercaseChar() })
    }

    /** For a spent week: when the weekly limit unlocks — never 5h's reset. */
    fun spentWeekNote(weekly: UsageWindow, use24h: Boolean): String =
        "Weekly limit reached — 5h can’t be used until ${Fmt.dayTime(weekly.resetsAt, use24h)}"

    /** Figure text plus an optional small suffix for the given mode. */
    fun figure(pct: Double?, elapsed: Double?, mode: PaceText.Mode): Pair<String, String?> {
        if (pct == null) return "—" to null
        if (mode == PaceText.Mode.LEFT) return Fmt.usageInt(pct, true) + "%" to "left"
        // VS_PACE without a delta falls through to the plain truncated percent, e.g. 42.9 → "42%".
        if (mode == PaceText.Mode.VS_PACE && Pace.vsPace(pct, elapsed) != null)
            return PaceText.vsPaceFigure(pct, elapsed) to null
        return "${pct.toInt()}%" to null
    }

    /**
     * Like [figure], but VS_PACE with a valid delta uses the signed figure; everything else —
     * including LEFT and VS_PACE without a valid delta — falls back to figure().
     */
    fun figureSigned(pct: Double?, elapsed: Double?, mode: PaceText.Mode): Pair<String, String?> {
        // The null check is needed before calling vsPace. figure() handles a null percent itself.
        if (mode == PaceText.Mode.VS_PACE && pct != null && Pace.vsPace(pct, elapsed) != null)
            return PaceText.vsPaceSigned(pct, elapsed) to null
        return figure(pct, elapsed, mode)
    }
}

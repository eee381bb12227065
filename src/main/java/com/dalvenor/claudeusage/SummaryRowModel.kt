package com.dalvenor.claudeusage

import androidx.compose.ui.graphics.Color

import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.Projection
import com.dalvenor.claudeusage.data.SummaryRank
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import com.dalvenor.claudeusage.ui.AppPace
import com.dalvenor.claudeusage.ui.PaceMapEntry
import com.dalvenor.claudeusage.ui.PaceMapGeometry
import com.dalvenor.claudeusage.ui.PaceMapRules
import com.dalvenor.claudeusage.ui.SummaryRows

import java.time.Instant

// Length of the weekly window in milliseconds.
private const val WEEK_MS = 604_800_000L

// Everything one Summary card needs, and the pace-map entry built from it.
data class SummaryRowModel(
    val profile: Profile,
    val name: String,
    val data: UsageData?,
    val elapsed: Double?,
    val group: SummaryRank.Group,
    val samples: List<Pair<Long, Double>>,
) {
    val weekly: UsageWindow? get() = data?.weekly

    // The profile's weekly used %, or null until data arrives.
    val used: Double? get() = data?.weekly?.percent

    // Has a weekly reset time and an elapsed clock.
    val clocked: Boolean get() = weekly?.resetsAt != null && elapsed != null

    val plotted: Boolean get() = PaceMapRules.isPlotted(used, clocked)

    // The map entry, or null when there is no used %, elapsed clock or weekly
    // reset time to place it by.
    fun mapEntry(color: Color, use24h: Boolean, now: Instant = Instant.now()): PaceMapEntry? {
        val u = used ?: return null
        val e = elapsed ?: return null
        val reset = weekly?.resetsAt?.toEpochMilli() ?: return null
        // Trail and forecast measure the samples against the same reset and WEEK_MS, so both sit
        // on one week-long time axis.
        val trail = PaceMapGeometry.trail(samples, reset, WEEK_MS, e, u)
        val estimate = Projection.forecast(samples, reset, u, WEEK_MS, now.toEpochMilli())
        val spent = Pace.isSpent(u)
        // The HELD group only swaps the pace line for held words; the entry's held flag follows
        // spent instead.
        val held = group == SummaryRank.Group.HELD
        // Held rows get no pace line; words are only given when there is no pace line.
        val paceLine: AppPace.Line? = if (held) null else SummaryRows.paceLine(weekly, use24h, now)
        return PaceMapEntry(
            key = profile.key,
            name = name,
            color = color,
            gonePct = e,
            usedPct = u,
            spent = spent,
            trail = trail,
            estimate = estimate,
            resetMs = reset,
            paceLine = paceLine,
            plainLine =
                if (paceLine != null) null
                else if (held) SummaryRows.heldWords(data?.session, weekly, use24h)
                else SummaryRows.words(weekly, elapsed, use24h, now),
            plainRed = spent,
            forecast = PaceMapRules.forecast(estimate, u, reset, now.toEpochMilli(), use24h),
            runsOut = PaceMapRules.runsOut(estimate, u, reset),
        )
    }
}

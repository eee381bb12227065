package com.dalvenor.claudeusage.data

/**
 * Projects a window's usage to its reset from the samples taken inside the current window: the
 * average rate from the first sample of the window to now, carried on to the reset.
 */
object Projection {
    /** [pctAtReset] may pass 100; [hitsLimitAtMs] is when 100% is reached, null when it is not. */
    data class Estimate(val pctAtReset: Double, val hitsLimitAtMs: Long?)

    fun forecast(samples: List<Pair<Long, Double>>, resetMs: Long, usedPct: Double, windowMs: Long, nowMs: Long): Estimate? {
        if (resetMs <= nowMs) return null
        val start = resetMs - windowMs
        val first = samples.firstOrNull { it.first in start until nowMs } ?: return null
        val spanMs = nowMs - first.first
        if (spanMs <= 0L) return null
        val ratePerMs = (usedPct - first.second).coerceAtLeast(0.0) / spanMs
        val pctAtReset = usedPct + ratePerMs * (resetMs - nowMs)
        val hits = when {
            usedPct >= 100.0 -> nowMs
            ratePerMs > 0.0 && pctAtReset >= 100.0 -> nowMs + ((100.0 - usedPct) / ratePerMs).toLong()
            else -> null
        }
        return Estimate(pctAtReset, hits)
    }
}

package com.dalvenor.claudeusage.ui

/** Percent of the window elapsed at [t]: the even-pace diagonal, 0..100. */
fun evenPacePercent(t: Long, windowStartMs: Long, windowEndMs: Long): Double =
    if (windowEndMs <= windowStartMs) 0.0
    else ((t - windowStartMs).toDouble() / (windowEndMs - windowStartMs) * 100.0).coerceIn(0.0, 100.0)

/** Over pace by the shared rule: more than 3 points above the even-pace percent. */
fun abovePaceWash(pct: Double, evenPct: Double): Boolean = pct > evenPct + 3.0

/** The chart's "now": the clock inside the window, never before the last sample. */
fun chartNowMs(nowMs: Long, windowStartMs: Long, windowEndMs: Long, lastSampleMs: Long): Long =
    maxOf(nowMs, lastSampleMs).coerceIn(windowStartMs, maxOf(windowStartMs, windowEndMs))

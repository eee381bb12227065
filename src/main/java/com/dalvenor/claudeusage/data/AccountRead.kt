package com.dalvenor.claudeusage.data

/** Reads of one account's data together with its history. */
object AccountRead {
    private const val SESSION_MS = 5L * 60 * 60 * 1000

    /** When the session would reach its limit before it resets, projected from the history; null when it would not. */
    fun sessionHitsLimitAtMs(data: UsageData?, points: List<HistoryStore.Point>, nowMs: Long = System.currentTimeMillis()): Long? {
        val session = data?.session ?: return null
        val used = session.percent ?: return null
        val reset = session.resetsAt?.toEpochMilli() ?: return null
        val samples = points.mapNotNull { p -> p.sessionPct?.let { p.atMs to it } }
        val hits = Projection.forecast(samples, reset, used, session.lengthMs ?: SESSION_MS, nowMs)?.hitsLimitAtMs
        return hits?.takeIf { it < reset }
    }

    /** Whether the session limit binds, by [Pace.sessionBinding]. */
    fun sessionBinding(data: UsageData?, hitsLimitAtMs: Long?): Boolean =
        Pace.sessionBinding(data?.session?.percent, data?.weekly?.percent, hitsLimitAtMs != null)
}

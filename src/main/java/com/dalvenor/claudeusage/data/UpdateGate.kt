package com.dalvenor.claudeusage.data

/** When the automatic update check runs, and the line it leaves in Settings. */
object UpdateGate {
    /** At most one automatic check a day. */
    const val INTERVAL_MS = 24 * 3_600_000L

    fun shouldCheckNow(autoCheck: Boolean, nowMs: Long, lastCheckAtMs: Long): Boolean =
        autoCheck && nowMs - lastCheckAtMs >= INTERVAL_MS

    fun successOutcome(latestVersion: String, updateAvailable: Boolean): String =
        if (updateAvailable) "$latestVersion is available" else "Up to date"
}

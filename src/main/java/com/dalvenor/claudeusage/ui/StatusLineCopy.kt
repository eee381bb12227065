package com.dalvenor.claudeusage.ui

/**
 * The status line. [fetchedAt] is the last successful check; [lastAttemptAt] is the most
 * recent attempt. When the latest attempt failed and is newer than the last success,
 * append "· Tried …".
 */
fun statusLine(fetchedAt: Long, lastAttemptAt: Long, lastOk: Boolean, now: Long): String {
    // A non-positive time means no check has ever succeeded.
    if (fetchedAt <= 0) return "Not checked yet"
    val base = "Checked ${Fmt.ago(fetchedAt, now)}"
    // A failure older than the last success says nothing new, so it is omitted.
    return if (!lastOk && lastAttemptAt > fetchedAt) "$base · Tried ${Fmt.ago(lastAttemptAt, now)}" else base
}

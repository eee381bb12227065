package com.dalvenor.claudeusage

import android.content.Context

import com.dalvenor.claudeusage.diag.AppLog

/** Last 12 lines of the app log, or nothing if it is missing or unreadable. */
internal suspend fun readAppLogTail(context: Context): List<String> = try {
    val file = AppLog.file(context)
    // readLines loads the whole file; only the last 12 lines are kept.
    if (file.exists()) file.readLines().takeLast(12) else emptyList()
} catch (_: Exception) {
    emptyList()
}

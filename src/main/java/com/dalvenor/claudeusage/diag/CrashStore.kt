package com.dalvenor.claudeusage.diag

import android.content.Context
import java.io.File

/** The crash written by [CrashHandler] (pending) and the last one filed for the crash card to show. */
object CrashStore {
    internal fun pending(context: Context) = File(context.filesDir, "crash.pending")
    private fun lastFile(context: Context) = File(context.filesDir, "crash.last")

    /** Moves a pending crash, if any, into the last-crash record. */
    fun fileLast(context: Context) {
        pending(context).renameTo(lastFile(context))
    }

    /** The last filed crash: its time and thread on the first line, then the stack trace. */
    fun last(context: Context): String? = lastFile(context).takeIf { it.exists() }?.readText()

    fun clear(context: Context) {
        lastFile(context).delete()
    }
}

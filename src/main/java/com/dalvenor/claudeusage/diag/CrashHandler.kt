package com.dalvenor.claudeusage.diag

import android.app.Application
import java.time.Instant

/** Writes an uncaught exception to the pending crash file, then hands it on to the previous handler. */
object CrashHandler {
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                CrashStore.pending(app).writeText("${Instant.now()} on ${thread.name}\n${e.stackTraceToString()}")
            } catch (_: Exception) {
            }
            previous?.uncaughtException(thread, e)
        }
    }
}

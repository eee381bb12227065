package com.dalvenor.claudeusage.diag

import android.content.Context
import com.dalvenor.claudeusage.data.Profile
import java.io.File
import java.time.Instant

/** The app's own log: one timestamped line per event, kept to the last few hundred lines. */
object AppLog {
    enum class Level { DEBUG, INFO }

    private const val MAX_BYTES = 64 * 1024L
    private const val KEEP_LINES = 300

    fun file(context: Context): File = File(context.filesDir, "app.log")

    @Synchronized
    fun log(context: Context, level: Level, tag: String, profile: Profile, message: String) {
        val file = file(context)
        file.appendText("${Instant.now()} ${level.name} $tag [${profile.key}] $message\n")
        // Past the size bound only the newest lines are kept.
        if (file.length() > MAX_BYTES) file.writeText(file.readLines().takeLast(KEEP_LINES).joinToString("\n", postfix = "\n"))
    }
}

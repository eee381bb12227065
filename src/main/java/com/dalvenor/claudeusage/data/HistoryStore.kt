package com.dalvenor.claudeusage.data

import android.content.Context
import java.io.File

/**
 * Usage history per account: one encoded line per reading ("atMs,session%,weekly%" and a "model=%" per model cap), kept for
 * [KEEP_MS]. Stored in the app's files, or in memory for the sample.
 */
class HistoryStore private constructor(private val dir: File?) {
    constructor(context: Context) : this(File(context.applicationContext.filesDir, "history"))

    /** One reading: when, the session and weekly percents (null when the window was absent) and each model cap's. */
    data class Point(val atMs: Long, val sessionPct: Double?, val weeklyPct: Double?, val modelPct: Map<String, Double> = emptyMap())

    private val memory = HashMap<String, MutableList<String>>()

    @Synchronized
    fun points(profile: Profile): List<Point> = lines(profile).mapNotNull { decode(it) }

    /** Adds one reading and drops those older than [KEEP_MS]. */
    @Synchronized
    fun append(profile: Profile, data: UsageData, atMs: Long) {
        val kept = lines(profile).filter { line -> decode(line)?.let { it.atMs > atMs - KEEP_MS } == true }
        write(profile, kept + encode(data, atMs))
    }

    @Synchronized
    fun seedMemory(profile: Profile, lines: List<String>) { memory[profile.key] = lines.toMutableList() }

    @Synchronized
    fun clear(profile: Profile) = write(profile, emptyList())

    private fun file(profile: Profile) = File(dir, "${profile.key}.txt")

    private fun lines(profile: Profile): List<String> =
        if (dir == null) memory[profile.key].orEmpty()
        else file(profile).takeIf { it.exists() }?.readLines().orEmpty()

    private fun write(profile: Profile, lines: List<String>) {
        if (dir == null) { memory[profile.key] = lines.toMutableList(); return }
        dir.mkdirs()
        file(profile).writeText(lines.joinToString("") { "$it\n" })
    }

    companion object {
        const val KEEP_MS = 8L * 24 * 60 * 60 * 1000

        fun inMemory(): HistoryStore = HistoryStore(null)

        fun encode(data: UsageData, atMs: Long): String =
            "$atMs,${data.session?.percent ?: ""},${data.weekly?.percent ?: ""}" +
                data.modelCaps.joinToString("") { cap -> cap.window.percent?.let { ",${cap.modelName}=$it" }.orEmpty() }

        fun decode(line: String): Point? {
            val parts = line.split(',')
            if (parts.size < 3) return null
            val models = parts.drop(3).mapNotNull { m -> m.substringAfterLast('=').toDoubleOrNull()?.let { m.substringBeforeLast('=') to it } }
            return Point(parts[0].toLongOrNull() ?: return null, parts[1].toDoubleOrNull(), parts[2].toDoubleOrNull(), models.toMap())
        }
    }
}

package com.dalvenor.claudeusage.data

import android.content.Context
import java.io.File

/**
 * Completed windows per account: which kind ("session" or "weekly"), when it ended, its peak, whether
 * it hit the limit, and the plan at the time. Stored in the app's files, or in memory for the sample.
 */
class SessionLog private constructor(private val file: File?) {
    constructor(context: Context) : this(File(context.applicationContext.filesDir, "sessions.txt"))

    data class Entry(val profileKey: String, val kind: String, val endMs: Long, val peakPct: Double, val hitLimit: Boolean, val plan: String)

    private val memory = ArrayList<Entry>()

    @Synchronized
    fun record(profile: Profile, kind: String, endMs: Long, peakPct: Double, hitLimit: Boolean, plan: String) {
        val entry = Entry(profile.key, kind, endMs, peakPct, hitLimit, plan)
        if (file == null) memory += entry
        else file.appendText(listOf(entry.profileKey, kind, endMs, peakPct, hitLimit, plan.replace('\t', ' ')).joinToString("\t") + "\n")
    }

    companion object {
        fun inMemory(): SessionLog = SessionLog(null)
    }
}

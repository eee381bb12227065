package com.dalvenor.claudeusage.data

import java.io.IOException
import org.json.JSONObject

/** Reads the latest release from the release feed ([ApiClient.releasesOrigin]). */
object UpdateCheck {
    private const val LATEST_PATH = "/repos/dalvenor/cooldown/releases/latest"

    /** The feed's newest version, and whether it is newer than the installed one. */
    class Info(val latestVersion: String, val updateAvailable: Boolean)

    /** Blocking; throws when the feed can't be reached or read. */
    fun fetchLatest(installedVersion: String): Info {
        val response = ApiClient.get(ApiClient.releasesOrigin() + LATEST_PATH, null)
        if (response.code != 200) throw IOException("HTTP ${response.code}")
        val latest = JSONObject(response.body).getString("tag_name").removePrefix("v")
        return Info(latest, newer(latest, installedVersion))
    }

    /** Compares dotted numbers part by part; a part that isn't a number counts as 0. */
    private fun newer(latest: String, installed: String): Boolean {
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = installed.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}

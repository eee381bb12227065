package com.dalvenor.claudeusage.notify

import android.content.Context
import com.dalvenor.claudeusage.data.UpdateCheck
import com.dalvenor.claudeusage.data.UpdateGate
import com.dalvenor.claudeusage.data.UsageCache

object UpdateNotification {
    // Checks for a newer version when UpdateGate allows it and records the outcome
    // in the cache; posts nothing by itself.
    fun autoCheck(context: Context, cache: UsageCache) {
        val now = System.currentTimeMillis()
        // The gate sees the auto-check setting, now and the last check time.
        if (!UpdateGate.shouldCheckNow(cache.autoCheckUpdates(), now, cache.lastUpdateCheckAt())) return
        val info = try {
            UpdateCheck.fetchLatest(installedVersion(context))
        } catch (e: Exception) {
            // Any failure is stamped with the time before the fetch and returns before a success
            // is recorded.
            cache.recordUpdateCheckFailure(now, "couldn't reach GitHub")
            return
        }
        // A success is stamped after the fetch returns.
        cache.recordUpdateCheckSuccess(System.currentTimeMillis(), UpdateGate.successOutcome(info.latestVersion, info.updateAvailable), info.latestVersion)
    }

    // "?" when PackageManager can't give the installed version name.
    fun installedVersion(context: Context): String =
        try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?" } catch (e: Exception) { "?" }
}

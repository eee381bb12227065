/*
 * Refreshes usage readings as a WorkManager job, for one profile named in the input data or else
 * for every profile, and logs each outcome. It then rebuilds reset-check alarms from the cache and
 * redraws the notification and widgets. It chains the next run when the poll interval is below 15
 * minutes, and runs the channel check. Any failed fetch asks WorkManager to retry, within an
 * attempt limit.
 */
package com.dalvenor.claudeusage.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.dalvenor.claudeusage.channel.Channel
import com.dalvenor.claudeusage.data.FetchResult
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.diag.AppLog
import com.dalvenor.claudeusage.notify.Surfaces

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UsagePollWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val manual = inputData.getBoolean("manual", false)
        val profileKey = inputData.getString("profile")
        // Stays null when no key is given or when resolve returns a profile with a different key,
        // so both cases refresh all profiles.
        val target = profileKey?.let { ProfileRegistry(applicationContext).resolve(it).takeIf { p -> p.key == it } }
        val repo = UsageRepository(applicationContext)
        val outcomes = if (target == null) {
            repo.refreshAll(manual)
        } else {
            mapOf(target to repo.refreshNow(target, manual))
        }
        for ((profile, res) in outcomes) {
            // Successes log at DEBUG and every other result at INFO.
            val level = if (res is FetchResult.Success) AppLog.Level.DEBUG else AppLog.Level.INFO
            AppLog.log(
                applicationContext, level, TAG, profile,
                "${if (manual) "manual" else "auto"} → ${res.message}",
            )
        }
        val results = outcomes.values
        // Re-derive the reset-check alarms from the now-fresh cache.
        val cache = UsageCache(applicationContext)
        Polling.scheduleResetChecks(applicationContext, cache)
        // The notification and the widgets show the fresh readings.
        Surfaces.refresh(applicationContext, cache)
        // Intervals under 15 minutes are driven by chaining one-shot work.
        val interval = cache.pollIntervalMinutes()
        if (interval < 15L) {
            Polling.chainNext(applicationContext, interval)
        }
        // The channel check is a single global pass, so it runs once per refresh,
        // outside the per-profile loop.
        withContext(Dispatchers.IO) { Channel.autoCheck(applicationContext, cache) }
        return when {
            // Retries only while runAttemptCount is 0, 1 or 2; a fourth attempt (count 3) reports
            // success even if fetches still fail.
            results.any { it is FetchResult.Error } && runAttemptCount < 3 -> Result.retry()
            else -> Result.success()
        }
    }

    private companion object {
        const val TAG = "poll"
    }
}

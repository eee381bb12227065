package com.dalvenor.claudeusage.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import java.util.concurrent.TimeUnit

/** Schedules [UsagePollWorker]: now, periodically, chained for short intervals, and at each window's reset. */
object Polling {
    const val PERIODIC = "poll"
    const val CHAIN = "poll-chain"

    /** One expedited refresh of every configured account. */
    fun refreshOnce(context: Context, manual: Boolean) {
        val request = OneTimeWorkRequestBuilder<UsagePollWorker>()
            .setInputData(workDataOf("manual" to manual))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    /** The periodic poll; WorkManager runs periodic work at most every 15 minutes. */
    fun schedulePeriodic(context: Context, intervalMinutes: Long) {
        val request = PeriodicWorkRequestBuilder<UsagePollWorker>(maxOf(15L, intervalMinutes), TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    /**
     * The next poll of a chain, [intervalMinutes] from now; a newer step replaces a waiting one. A chained
     * run replaces itself too, which may cut its own last step short; the periodic run still makes it.
     */
    fun chainNext(context: Context, intervalMinutes: Long) {
        val request = OneTimeWorkRequestBuilder<UsagePollWorker>().setInitialDelay(intervalMinutes, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniqueWork(CHAIN, ExistingWorkPolicy.REPLACE, request)
    }

    /** A refresh of each configured account at each of its stored windows' resets still to come. */
    fun scheduleResetChecks(context: Context, cache: UsageCache) {
        val now = System.currentTimeMillis()
        for (profile in UsageRepository(context).configuredProfiles()) {
            val data = cache.snapshot(profile).data ?: continue
            listOf("session" to data.session, "weekly" to data.weekly).forEach { (name, window) ->
                val reset = window?.resetsAt?.toEpochMilli()?.takeIf { it > now } ?: return@forEach
                val request = OneTimeWorkRequestBuilder<UsagePollWorker>()
                    .setInputData(workDataOf("profile" to profile.key))
                    .setInitialDelay(reset - now, TimeUnit.MILLISECONDS)
                    .build()
                WorkManager.getInstance(context).enqueueUniqueWork("reset-${profile.key}-$name", ExistingWorkPolicy.REPLACE, request)
            }
        }
    }
}

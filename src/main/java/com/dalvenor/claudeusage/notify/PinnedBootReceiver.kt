/*
 * Turns the boot broadcast into a one-shot PinBootWorker request, which checks the pinned flag
 * again before starting the service.
 */
package com.dalvenor.claudeusage.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.dalvenor.claudeusage.data.UsageCache

/** Boot redelivery only enqueues expedited work; it never starts a foreground
 * service directly from the BOOT_COMPLETED receiver context. */
class PinnedBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // With pinning off, nothing is enqueued.
        if (!UsageCache(context).pinnedEnabled()) return
        WorkManager.getInstance(context).enqueue(bootRequest())
    }

    companion object {
        /**
         * The request is expedited, but if the expedited quota is used up it runs as ordinary work
         * instead of being dropped.
         */
        fun bootRequest(): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<PinBootWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
    }
}

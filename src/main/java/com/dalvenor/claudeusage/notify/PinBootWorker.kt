package com.dalvenor.claudeusage.notify

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dalvenor.claudeusage.data.UsageCache

/**
 * Re-arms the pinned service after boot when pinning is enabled.
 * The receiver only enqueues this one-shot request; the work always reports success.
 */
class PinBootWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): ListenableWorker.Result {
        // The setting is read again at run time, since pinning may have been turned off after the
        // receiver enqueued this work.
        if (UsageCache(applicationContext).pinnedEnabled()) {
            PinnedService.ensureRunning(applicationContext)
        }
        // Reports success even when pinning is off, so the request is not retried.
        return ListenableWorker.Result.success()
    }
}

package com.dalvenor.claudeusage.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.dalvenor.claudeusage.data.UsageCache

/** Keeps the pinned usage notification up as a foreground service while pinning is on. */
class PinnedService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(Surfaces.PINNED_ID, Surfaces.build(this, UsageCache(this)))
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Starts the service, or hands the running one its start again (which redraws the notification). */
        fun ensureRunning(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PinnedService::class.java))
        }
    }
}

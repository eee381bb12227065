package com.dalvenor.claudeusage.alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.dalvenor.claudeusage.data.UsageCache

/** The app's notification channels: the one the usage notification uses, and the retiring of any other. */
object Alerts {
    const val USAGE = "usage"

    /** Creates the usage channel (quiet, no badge) if needed and gives its id. */
    fun usageChannel(context: Context): String {
        val channel = NotificationChannel(USAGE, "Usage", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
        return USAGE
    }

    /** Deletes the channels earlier versions made that nothing posts to any more. */
    fun retireOldChannels(context: Context, @Suppress("UNUSED_PARAMETER") cache: UsageCache) {
        val nm = NotificationManagerCompat.from(context)
        nm.notificationChannels.filter { it.id != USAGE }.forEach { nm.deleteNotificationChannel(it.id) }
    }
}

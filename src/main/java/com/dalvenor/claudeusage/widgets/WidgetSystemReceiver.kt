/*
 * Handles a fixed set of system broadcasts by redrawing widgets from a new UsageCache and then
 * arming Surfaces, logging any failure instead of letting it propagate.
 */
package com.dalvenor.claudeusage.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.notify.Surfaces

/**
 * On boot, package replacement, and wall-clock or time zone changes, redraws
 * all widgets from the usage cache and re-arms the surfaces.
 */
class WidgetSystemReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (intent.action in ACTIONS) {
                // Runs before Surfaces.arm, so if this throws, arming is skipped for this
                // broadcast.
                WidgetHost.updateAll(context, UsageCache(context))
                Surfaces.arm(context)
            }
        } catch (e: Exception) {
            // Catching here keeps the exception from escaping onReceive, which would crash the
            // process.
            WidgetHost.log(context, "widget callback failed: " +
                "${e.javaClass.simpleName}: ${e.message}")
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is not an Exception, so it needs its own catch; other Errors still
            // propagate.
            WidgetHost.log(context, "widget callback out of memory: ${e.message}")
        }
    }

    companion object {
        val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
        )
    }
}

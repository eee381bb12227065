/*
 * Serves one widget face. Its update and resize callbacks both go through draw(). That method
 * builds one FaceInput from the cache and the widget host, computes a single FaceState and renders
 * it for each widget id. Only the size bucket differs per id.
 */
package com.dalvenor.claudeusage.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import com.dalvenor.claudeusage.data.SyntheticSeries
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.ui.PaceText
import java.time.ZoneId

/** A home-screen widget showing [face]; placing, resizing and updates redraw it from the cache. */
open class FaceWidgetProvider(private val face: Face) : AppWidgetProvider() {
    /**
     * Every listed id is redrawn from a fresh UsageCache.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        draw(context, manager, face, ids, UsageCache(context))

    /**
     * After a resize only that widget is redrawn, so it can move to another bucket.
     */
    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) =
        draw(context, manager, face, intArrayOf(id), UsageCache(context))

    /**
     * Removal is logged, nothing else.
     */
    override fun onDeleted(context: Context, ids: IntArray) =
        WidgetHost.log(context, "${face.name.lowercase()} widget removed: ${ids.joinToString()}")

    companion object {
        /** Redraws widgets [ids] of [face] from [cache], each in the bucket its size fits. */
        fun draw(context: Context, manager: AppWidgetManager, face: Face, ids: IntArray, cache: UsageCache) {
            // With no ids the function returns before it reads the cache.
            if (ids.isEmpty()) return
            val dark = WidgetHost.dark(context, cache)
            val accounts = WidgetHost.accounts(context, cache, dark, false)
            val mode = cache.usageMode()
            // A null account key means FaceStates falls back to the first account. The window is
            // always the session and the background is always solid.
            val input = FaceInput(face, null, FaceWindow.SESSION, FaceBackground.SOLID, dark, accounts,
                mode == PaceText.Mode.LEFT, cache.showOverPace(), SyntheticSeries.isOn(), false,
                System.currentTimeMillis(), ZoneId.systemDefault(), mode == PaceText.Mode.VS_PACE, cache.usageEndMark())
            // The state is computed once and shared by all ids.
            val state = FaceStates.of(input)
            for (id in ids) {
                val options = manager.getAppWidgetOptions(id)
                // The bucket comes from the minimum width and the maximum height in the widget's
                // options.
                val bucket = bucketFor(face,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toFloat(),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).toFloat())
                manager.updateAppWidget(id, WidgetFace.render(context, face, bucket, state))
            }
        }

        /** The largest of [face]'s buckets that fits [widthDp] × [heightDp]; the smallest when none does. */
        fun bucketFor(face: Face, widthDp: Float, heightDp: Float): Bucket = Bucket.of(face).let { all ->
            all.lastOrNull { it.widthDp <= widthDp && it.heightDp <= heightDp } ?: all.first()
        }
    }
}

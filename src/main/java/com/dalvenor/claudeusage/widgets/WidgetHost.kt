package com.dalvenor.claudeusage.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.graphics.toArgb
import com.dalvenor.claudeusage.data.AccountRead
import com.dalvenor.claudeusage.data.ErrorKind
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.Projection
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.SyntheticSeries
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.diag.AppLog
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.resolveDark

/** What the widgets read from the app: the accounts' inputs, the redraw of every placed face, the log. */
object WidgetHost {
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000

    /** The face providers and the face each draws. */
    private val PROVIDERS = listOf(
        RingWidgetProvider::class.java to Face.RING,
        CountdownWidgetProvider::class.java to Face.COUNTDOWN,
        StripWidgetProvider::class.java to Face.STRIP,
    )

    /**
     * The inputs of the configured accounts, in the user's order ([all]: every registered account,
     * signed in or not), read from [cache] with their runs-out times projected from the history.
     */
    fun accounts(context: Context, cache: UsageCache, dark: Boolean, all: Boolean): List<AccountInput> {
        // The sample's screens pass the sample's cache: its accounts come from the sample repository.
        val repo = SampleMode.repo()?.takeIf { it.cacheSettings() === cache } ?: UsageRepository(context)
        val nowMs = System.currentTimeMillis()
        return (if (all) repo.profiles() else repo.configuredProfiles()).map { profile ->
            val snap = cache.snapshot(profile)
            val data = snap.data
            val points = repo.history().points(profile)
            val weekly = data?.weekly
            val weeklyOut = weekly?.percent?.let { used ->
                val reset = weekly.resetsAt?.toEpochMilli() ?: return@let null
                Projection.forecast(points.mapNotNull { p -> p.weeklyPct?.let { p.atMs to it } }, reset, used,
                    weekly.lengthMs ?: WEEK_MS, nowMs)?.hitsLimitAtMs?.takeIf { it < reset }
            }
            AccountInput(
                key = profile.key,
                label = cache.profileLabel(profile),
                provider = profile.provider,
                accentArgb = Palette.color(Palette.accentName(cache, profile), dark).toArgb(),
                data = data,
                fetchedAt = snap.fetchedAt,
                authState = snap.authState,
                planUnsupported = snap.lastStatusKind == ErrorKind.PLAN.key,
                sessionRunsOutAtMs = AccountRead.sessionHitsLimitAtMs(data, points, nowMs),
                weeklyRunsOutAtMs = weeklyOut,
                synthetic = SyntheticSeries.isOn(),
            )
        }
    }

    /** Redraws every placed widget of every face from [cache]. */
    fun updateAll(context: Context, cache: UsageCache) {
        val manager = AppWidgetManager.getInstance(context)
        for ((provider, face) in PROVIDERS) {
            FaceWidgetProvider.draw(context, manager, face, manager.getAppWidgetIds(ComponentName(context, provider)), cache)
        }
    }

    /** A line in the app log; AppLog files each line under an account, so widget lines go under the first. */
    fun log(context: Context, message: String) {
        AppLog.log(context, AppLog.Level.INFO, "widget", ProfileRegistry(context).first(), message)
    }

    /** The app's theme choice, or the system's when it follows the system. */
    fun dark(context: Context, cache: UsageCache): Boolean = resolveDark(cache.themeMode(),
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
}

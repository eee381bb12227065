package com.dalvenor.claudeusage

import android.app.Activity
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.SummaryRank
import com.dalvenor.claudeusage.data.SyntheticSeries
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.LocalAppDark
import com.dalvenor.claudeusage.ui.LocalUsageEndMark
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.Rooms
import com.dalvenor.claudeusage.ui.resolve24h
import com.dalvenor.claudeusage.ui.resolveDark
import com.dalvenor.claudeusage.work.Polling
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * App root: holds the remembered UI state, runs the background effects and lays out the
 * themed content.
 */
@Composable
private fun AppBody(
    repo: UsageRepository,
    realRepo: UsageRepository,
    startProfile: Profile,
    explicitProfile: Boolean,
    sample: Boolean,
    resumeKey: String?,
    onEnterSample: (String) -> Unit,
    onExitSample: () -> Unit,
) {
    val context = LocalContext.current
    val cache = remember { repo.cacheSettings() }
    // Only the screen survives recreation; the other values are re-read from the cache or reset.
    var screen by rememberSaveable { mutableStateOf(Screen.MAIN) }
    var overflow by remember { mutableStateOf(false) }
    var accentPick by remember { mutableStateOf(cache.themeColorName()) }
    var selected by remember { mutableStateOf(startProfile) }
    var showSummary by remember { mutableStateOf(false) }

    // Read once at composition: whether the app opens on the all-profiles summary.
    val summaryOnOpen = remember {
        // Order matters: sample always opens on the summary, a resume key overrides the stored
        // preference, and an explicitly chosen profile opens its dashboard.
        when {
            sample -> true
            // "__all__" is the key onEnterTour passes for the summary, so a resumed tour reopens
            // where it was entered.
            resumeKey != null -> resumeKey == "__all__"
            explicitProfile -> false
            else -> SummaryRank.opensOnSummary(repo.configuredProfiles().size, cache.openOnSummary())
        }
    }
    val onEnterTour: () -> Unit = {
        onEnterSample(if (showSummary) "__all__" else repo.keyOf(selected))
    }

    var theme by remember { mutableStateOf(cache.themeMode()) }
    var timeFormat by remember { mutableStateOf(cache.timeFormat()) }
    val use24h = resolve24h(timeFormat, DateFormat.is24HourFormat(context))
    var displayMode by remember { mutableStateOf(cache.usageMode()) }
    var usageEndMark by remember { mutableStateOf(cache.usageEndMark()) }
    var resetClock by remember { mutableStateOf(cache.resetClock()) }
    var showOverPace by remember { mutableStateOf(cache.showOverPace()) }
    var density by remember { mutableStateOf(cache.density()) }
    var chartSize by remember { mutableStateOf(cache.chartSize()) }
    var chartOrientation by remember { mutableStateOf(cache.chartOrientation()) }
    var chartPulse by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    var showCookies by remember { mutableStateOf(false) }
    var probeStatus by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    // Bumped to re-read the repository snapshots.
    var tick by remember { mutableIntStateOf(0) }
    val synMode by SyntheticSeries.mode.collectAsState()
    // Runs on first composition and again whenever the synthetic mode changes, so snapshots are
    // re-read at once instead of waiting for the next five-second tick.
    LaunchedEffect(synMode) { tick++ }
    LaunchedEffect(Unit) {
        while (true) {
            // Every five seconds tick changes, which invalidates the remembered cards and data
            // flags below so they pick up snapshots written by background polling.
            delay(5_000)
            tick++
        }
    }
    LaunchedEffect(Unit) {
        // Warm-up runs on the IO dispatcher to keep it off the main thread, and a sample never
        // touches the real repository.
        if (!sample) {
            withContext(Dispatchers.IO) { realRepo.warmUp() }
        }
    }
    // Schedule periodic polling and refresh now if the oldest snapshot is over three minutes old.
    LaunchedEffect(Unit) {
        // Sample mode and an empty profile list schedule nothing, so a tour never starts real
        // network polling.
        if (!sample && repo.configuredProfiles().isNotEmpty()) {
            Polling.schedulePeriodic(context, cache.pollIntervalMinutes())
            // The oldest fetch time across profiles decides the refresh. The fallback 0L is never
            // reached because the list was just checked non-empty.
            val oldest = repo.configuredProfiles().minOfOrNull { repo.snapshot(it).fetchedAt } ?: 0L
            // 180_000 ms is three minutes. A snapshot fetched four minutes ago triggers one
            // immediate refresh on top of the periodic schedule.
            if (System.currentTimeMillis() - oldest > 180_000L) {
                Polling.refreshOnce(context, false)
            }
        }
    }

    fun goBack() {
        screen = Screen.MAIN
    }

    // On the main screen back is not intercepted and keeps its default behaviour.
    BackHandler(enabled = screen != Screen.MAIN) {
        goBack()
    }

    // Resolve cards WITH the profile's credit-card opt-in.
    val cards = remember(selected, tick) {
        dataCards(repo.snapshot(selected).data, cache.creditsVisible(selected))
    }
    val anyData = remember(selected, tick) { repo.snapshot(selected).data != null }
    val showSummaryFilter = anyData && !showSummary
    // On the summary: whether any profile passing the stored filter has data.
    val summaryFilterMatch = if (showSummary) {
        // Read outside remember and used as a key, so a changed stored filter recomputes the match
        // without waiting for tick.
        val summaryFilterStored = cache.summaryFilterStored()
        remember(tick, summaryFilterStored) {
            val profiles = repo.configuredProfiles()
            val filter = cache.summaryFilter(profiles)
            profiles.any { checkEntry ->
                filter.matches(cache.tag(checkEntry)) && repo.snapshot(checkEntry).data != null
            }
        }
    } else {
        false
    }
    val darkTheme = resolveDark(theme, isSystemInDarkTheme())
    // Window status bar icons: dark on the light scheme, light on dark.
    val view = LocalView.current
    // In a layout preview there is no Activity window, so the status bar update is skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar icons follow theme
        // changes.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            }
        }
    }
    // The summary and the other screens use the picked accent; a profile's dashboard and
    // history use that profile's accent.
    val accentTag = when (screen) {
        Screen.MAIN, Screen.HISTORY ->
            if (screen == Screen.MAIN && showSummary) {
                // "Per provider" names no single colour, so screens without one profile fall back
                // to "Claude Orange".
                accentPick.takeUnless { it == "Per provider" } ?: "Claude Orange"
            } else {
                Palette.accentName(cache, selected)
            }
        else -> accentPick.takeUnless { it == "Per provider" } ?: "Claude Orange"
    }
    val baseScheme = when {
        accentTag == "Material You" && darkTheme -> dynamicDarkColorScheme(context)
        accentTag == "Material You" -> dynamicLightColorScheme(context)
        darkTheme -> darkColorScheme(Palette.color(accentTag, true), Color(0xFF1F1F1F))
        else -> lightColorScheme(Palette.color(accentTag, false), Color.White)
    }
    // A profile's dashboard and history take the surface colours of its provider's room.
    var colorScheme = baseScheme
    // Matches the accent rule above: only the dashboard and history are tied to one profile, so
    // only they take its room surfaces.
    if ((screen == Screen.MAIN && !showSummary) || screen == Screen.HISTORY) {
        val room = Rooms.forProvider(selected.provider)
        val board = Color(if (darkTheme) room.surfaceDark else room.surfaceLight)
        val split = Color(if (darkTheme) room.cardDark else room.cardLight)
        colorScheme = baseScheme.copy(background = board, surface = board, surfaceVariant = split, surfaceContainer = split, surfaceContainerHigh = split, surfaceContainerHighest = split, surfaceContainerLow = split)
    }

    CompositionLocalProvider(
        LocalAppDark provides darkTheme,
        LocalUsageEndMark provides usageEndMark,
    ) {
        callouts(colorScheme, darkTheme, usageEndMark, accentPick, context, screen, use24h, showSummaryFilter = showSummaryFilter, showAllSummary = summaryFilterMatch, selected = selected, showSummary = showSummary, displayMode = displayMode, preview = sample, showOverPace = showOverPace, refreshing = refreshing, theme = theme, timeFormat = timeFormat, dataCards = cards, cache = cache, resetClock = resetClock, chartPulse = chartPulse, chartOrientation = chartOrientation, density = density, chartSize = chartSize, syntheticMode = synMode, startProfile = startProfile, syntheticRefresh = tick, refreshScope = scope, summaryOnOpen = summaryOnOpen, overflowOpen = overflow, probeStatus = probeStatus, showCookies = showCookies, repo = repo, realRepo = realRepo, onEnterTour = onEnterTour, onExitSample = onExitSample)
    }
}

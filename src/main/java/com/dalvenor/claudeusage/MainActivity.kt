package com.dalvenor.claudeusage

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.dalvenor.claudeusage.alerts.Alerts
import com.dalvenor.claudeusage.channel.Channel
import com.dalvenor.claudeusage.data.CardId
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.ErrorKind
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.QuickLinks
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.Snapshot
import com.dalvenor.claudeusage.data.SummaryRank
import com.dalvenor.claudeusage.data.SyntheticSeries
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.notify.Surfaces
import com.dalvenor.claudeusage.share.ShareCard
import com.dalvenor.claudeusage.ui.ChartColumnMaxWidth
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.ContentColumn
import com.dalvenor.claudeusage.ui.Density
import com.dalvenor.claudeusage.ui.LocalAppDark
import com.dalvenor.claudeusage.ui.LocalUsageEndMark
import com.dalvenor.claudeusage.ui.LocalWindowHeight
import com.dalvenor.claudeusage.ui.Motion
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.ProfileTabStrip
import com.dalvenor.claudeusage.ui.ProvideWidthClass
import com.dalvenor.claudeusage.ui.ProviderMark
import com.dalvenor.claudeusage.ui.ProviderTabLabel
import com.dalvenor.claudeusage.ui.Rooms
import com.dalvenor.claudeusage.ui.SampleBanner
import com.dalvenor.claudeusage.ui.SampleBannerSlot
import com.dalvenor.claudeusage.ui.SampleEntry
import com.dalvenor.claudeusage.ui.UsageEndMark
import com.dalvenor.claudeusage.ui.ContentMaxWidth
import com.dalvenor.claudeusage.ui.LocalWidthClass
import com.dalvenor.claudeusage.ui.resolve24h
import com.dalvenor.claudeusage.ui.resolveDark
import com.dalvenor.claudeusage.ui.twoPane
import com.dalvenor.claudeusage.ui.WideMaxWidth
import com.dalvenor.claudeusage.widgets.WidgetHost
import com.dalvenor.claudeusage.work.Polling
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, before the account is resolved or any UI is set.
        Alerts.retireOldChannels(this, UsageCache(this))
        // Clear files left over from earlier shares.
        ShareCard.Files.clear(this)

        // Which account to show: the "profile" extra if the launch asked for one, otherwise the last
        // account the user was viewing.
        val registry = ProfileRegistry(this)
        // The profile extra wins over the stored last account. Whichever is chosen is turned into
        // a Profile by the registry.
        val startAccount: Profile =
            registry.resolve(intent?.getStringExtra("profile") ?: LastAccount.get(this))

        // A launch can ask for a refresh via the "refresh" extra — refresh once on entry.
        if (intent?.getBooleanExtra("refresh", false) == true) {
            // This check does not depend on savedInstanceState, so it runs on every onCreate whose
            // intent carries the extra.
            Polling.refreshOnce(this, true)
        }

        Shortcuts.publish(this)

        // A launch for a named account, or a refresh launch, leaves sample mode on a fresh start.
        val openedForSpecificAccount = intent?.getStringExtra("profile") != null
        // Only on a fresh start. After recreation savedInstanceState is non-null, and sample mode
        // stays as it was.
        if (savedInstanceState == null) {
            if (!openedForSpecificAccount) {
                val isRefreshingShortcut = intent?.getBooleanExtra("refresh", false) == true
                if (isRefreshingShortcut) SampleMode.exit()
            } else {
                SampleMode.exit()
            }
        }

        setContent {
            ProvideWidthClass {
                App(
                    startProfile = startAccount,
                    explicitProfile = openedForSpecificAccount
                )
            }
        }
    }

}

private const val ALL_KEY = "__all__"

// Picks the repository and profile, asks for the notification permission
// and passes the state on to AppBody.
@Composable
fun App(startProfile: Profile, explicitProfile: Boolean) {
    val ctx = LocalContext.current
    // Remembered so recompositions reuse one repository.
    val realRepo = remember { UsageRepository(ctx, true) }

    // Ask for the notification permission on Android 13+ when it isn't granted.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { /* result ignored */ }
    // Keyed on Unit, so the permission check runs once when App enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS only exists from API 33; on older versions no request is made.
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    // Sample mode: when active, the UI reads the sample repository instead of the real one.
    val sampleActive by SampleMode.active.collectAsState()
    val sampleRepo = if (sampleActive) SampleMode.repo() else null
    var selected by remember { mutableStateOf<String?>(null) } // null=default · key=one · ALL_KEY=all
    val repo = sampleRepo ?: realRepo
    // Which profile is shown: sample shows its first profile; otherwise the selected one,
    // falling back to startProfile.
    val shown = when {
        sampleRepo != null -> sampleRepo.registry().first()          // the first sample profile
        // ALL_KEY marks "all profiles" rather than a profile key, so it is never resolved and
        // falls through to startProfile like null.
        selected != null && selected != ALL_KEY -> realRepo.registry().resolve(selected)
        else -> startProfile
    }

    // Key the body on sample state so it resets cleanly when entering/leaving sample mode.
    key(sampleRepo != null) {
        // Leaving sample mode sets selected to the value SampleMode.exit() returns, which picks
        // the shown profile afterwards.
        AppBody(
            repo = repo, realRepo = realRepo, startProfile = shown, explicitProfile = explicitProfile,
            sample = sampleRepo != null,
            resumeKey = selected,
            onEnterSample = { SampleMode.enter(ctx, it) },
            onExitSample = { selected = SampleMode.exit() },
        )
    }
}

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
    val screenState = rememberSaveable { mutableStateOf(Screen.MAIN) }
    var screen by screenState
    val overflowState = remember { mutableStateOf(false) }
    var overflow by overflowState
    val accentPickState = remember { mutableStateOf(cache.themeColorName()) }
    var accentPick by accentPickState
    val selectedState = remember { mutableStateOf(startProfile) }
    var selected by selectedState
    val showSummaryState = remember { mutableStateOf(false) }
    var showSummary by showSummaryState

    // Read once at composition: whether the app opens on the all-profiles summary.
    val summaryOnOpen = remember {
        // Order matters: sample always opens on the summary, a resume key overrides the stored
        // preference, and an explicitly chosen profile opens its dashboard.
        when {
            sample -> true
            // ALL_KEY is the key onEnterTour passes for the summary, so a resumed tour reopens
            // where it was entered.
            resumeKey != null -> resumeKey == ALL_KEY
            explicitProfile -> false
            else -> SummaryRank.opensOnSummary(repo.configuredProfiles().size, cache.openOnSummary())
        }
    }
    val onEnterTour: () -> Unit = {
        onEnterSample(if (showSummary) ALL_KEY else repo.keyOf(selected))
    }

    val themeState = remember { mutableStateOf(cache.themeMode()) }
    var theme by themeState
    val timeFormatState = remember { mutableStateOf(cache.timeFormat()) }
    var timeFormat by timeFormatState
    val use24h = resolve24h(timeFormat, DateFormat.is24HourFormat(context))
    val displayModeState = remember { mutableStateOf(cache.usageMode()) }
    var displayMode by displayModeState
    val usageEndMarkState = remember { mutableStateOf(cache.usageEndMark()) }
    var usageEndMark by usageEndMarkState
    val resetClockState = remember { mutableStateOf(cache.resetClock()) }
    var resetClock by resetClockState
    val showOverPaceState = remember { mutableStateOf(cache.showOverPace()) }
    var showOverPace by showOverPaceState
    val densityState = remember { mutableStateOf(cache.density()) }
    var density by densityState
    val chartSizeState = remember { mutableStateOf(cache.chartSize()) }
    var chartSize by chartSizeState
    val chartOrientationState = remember { mutableStateOf(cache.chartOrientation()) }
    var chartOrientation by chartOrientationState
    val layoutTickState = remember { mutableIntStateOf(0) }
    var layoutTick by layoutTickState
    var refreshing by remember { mutableStateOf(false) }
    val showCookiesState = remember { mutableStateOf(false) }
    var showCookies by showCookiesState
    var probeStatus by remember { mutableStateOf<String?>(null) }
    // The layout sheet's open flag and the share preview's bitmap (null: no preview).
    val layoutSheetOpen = remember { mutableStateOf(false) }
    val shareBitmap = remember { mutableStateOf<Bitmap?>(null) }

    val scope = rememberCoroutineScope()
    // Bumped to re-read the repository snapshots.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    val synModeState = SyntheticSeries.mode.collectAsState()
    val synMode by synModeState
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
        // Accounts left by an unfinished sign-in are dropped first. Warm-up runs on the IO dispatcher
        // to keep it off the main thread, and a sample never touches the real repository.
        if (!sample) {
            appBodySettleProvisional(realRepo)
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
    val profileMenuEnabled = anyData && !showSummary
    // On the summary: whether any profile passing the stored filter has data.
    val summaryMenuEnabled = if (showSummary) {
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
                // PER_PROVIDER names no single colour, so screens without one profile fall back
                // to "Claude Orange".
                accentPick.takeUnless { it == UsageCache.PER_PROVIDER } ?: "Claude Orange"
            } else {
                Palette.accentName(cache, selected)
            }
        else -> accentPick.takeUnless { it == UsageCache.PER_PROVIDER } ?: "Claude Orange"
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
        appBodyContent(
            colorScheme, cache, cards, context, screenState, synModeState, darkTheme,
            profileMenuEnabled, summaryMenuEnabled, overflowState, scope, repo, use24h, showSummaryState,
            layoutSheetOpen, selectedState, displayModeState, showOverPaceState, shareBitmap, startProfile,
            sample, summaryOnOpen, realRepo, onEnterTour, onExitSample, resetClockState, densityState,
            chartSizeState, chartOrientationState, layoutTickState, tickState, themeState, timeFormatState,
            usageEndMarkState, showCookiesState, accentPickState,
        )
    }
}

/**
 * These helpers only read or write the state's value. Reading through one during composition still
 * subscribes the caller, so a later write recomposes it.
 */
private fun readScreen(screen: MutableState<Screen>): Screen = screen.value

private fun readFlagOne(flag: MutableState<Boolean>): Boolean = flag.value

private fun writeFlagOne(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readText(text: MutableState<String>): String = text.value

private fun readProfile(profile: MutableState<Profile>): Profile = profile.value

private fun readAllSelected(allSelected: MutableState<Boolean>): Boolean = allSelected.value

private fun writeAllSelected(allSelected: MutableState<Boolean>, value: Boolean) {
    allSelected.value = value
}

private fun notifySelectedProfile(
    onSelectedProfileChanged: (String?) -> Unit,
    repository: UsageRepository,
    allSelected: MutableState<Boolean>,
    selectedProfile: MutableState<Profile>,
) {
    // ALL_KEY stands for every profile at once; null when no profile is configured
    onSelectedProfileChanged(
        when {
            // Checked before the empty-profile case, so ALL_KEY is reported even when no profile
            // is configured.
            readAllSelected(allSelected) -> ALL_KEY
            repository.configuredProfiles().isEmpty() -> null
            else -> readProfile(selectedProfile).key
        }
    )
}

private fun readQueryText(text: MutableState<String>): String = text.value

private fun readLabelText(text: MutableState<String>): String = text.value

private fun readPaceMode(paceMode: MutableState<PaceText.Mode>): PaceText.Mode = paceMode.value

private fun readEndMark(endMark: MutableState<UsageEndMark>): UsageEndMark = endMark.value

private fun readFlagTwo(flag: MutableState<Boolean>): Boolean = flag.value

private fun writeFlagTwo(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readFlagThree(flag: MutableState<Boolean>): Boolean = flag.value

private fun writeFlagThree(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readDensity(density: MutableState<Density>): Density = density.value

private fun readChartSize(chartSize: MutableState<ChartSize>): ChartSize = chartSize.value

private fun readChartOrientation(chartOrientation: MutableState<ChartOrientation>): ChartOrientation =
    chartOrientation.value

/**
 * Reads intValue, so the Int is not boxed.
 */
private fun readCounter(counter: MutableIntState): Int = counter.intValue

private fun readFlagFour(flag: MutableState<Boolean>): Boolean = flag.value

private fun writeFlagFour(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readLayoutSheetOpen(layoutSheetOpen: MutableState<Boolean>): Boolean =
    layoutSheetOpen.value

private fun writeLayoutSheetOpen(layoutSheetOpen: MutableState<Boolean>, value: Boolean) {
    layoutSheetOpen.value = value
}

private fun readBitmap(bitmap: MutableState<Bitmap?>): Bitmap? = bitmap.value

private fun readCounterTwo(counter: MutableIntState): Int = counter.intValue

/** The app body's screens: the profile tabs, the settings and the history. */
enum class Screen { MAIN, SETTINGS, HISTORY }

private fun setScreen(screen: MutableState<Screen>, value: Screen) {
    screen.value = value
}

/**
 * Always returns to MAIN, whatever screen came before.
 */
private fun goBack(screen: MutableState<Screen>) {
    setScreen(screen, Screen.MAIN)
}

// Themed root of the app body: the scaffold, plus the layout sheet and share preview overlays.
@Composable
private fun appBodyContent(
    scheme: ColorScheme,
    cache: UsageCache,
    cards: Set<CardId>,
    context: Context,
    screen: MutableState<Screen>,
    syntheticMode: State<SyntheticSeries.Mode>,
    dark: Boolean,
    profileShare: Boolean,
    summaryShare: Boolean,
    overflow: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: UsageRepository,
    use24h: Boolean,
    showSummary: MutableState<Boolean>,
    showLayoutSheet: MutableState<Boolean>,
    selectedProfile: MutableState<Profile>,
    displayMode: MutableState<PaceText.Mode>,
    showOverPace: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>,
    profile: Profile,
    sample: Boolean,
    summaryOnOpen: Boolean,
    realRepo: UsageRepository,
    onEnterTour: () -> Unit,
    onExitSample: () -> Unit,
    resetClock: MutableState<Boolean>,
    density: MutableState<Density>,
    chartSize: MutableState<ChartSize>,
    chartOrientation: MutableState<ChartOrientation>,
    layoutTick: MutableIntState,
    tick: MutableIntState,
    theme: MutableState<String>,
    timeFormat: MutableState<String>,
    endMark: MutableState<UsageEndMark>,
    showCookies: MutableState<Boolean>,
    accentPick: MutableState<String>,
) {
    MaterialTheme(colorScheme = scheme) {
        // Surface stacks its children, so the layout sheet and share preview below are drawn over
        // the Scaffold.
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    AppBodyTopBar(
                        context, cache, screen, syntheticMode, dark, profileShare, summaryShare,
                        overflow, cards, scope, repository, use24h, showSummary,
                        showLayoutSheet, selectedProfile, displayMode, showOverPace, bitmap
                    )
                },
            ) { padding ->
                mainScreenContent(
                    repository, use24h, profile, screen, sample, context, summaryOnOpen,
                    realRepo, onEnterTour, onExitSample, displayMode, resetClock, showOverPace,
                    density, chartSize, chartOrientation, layoutTick, tick, selectedProfile,
                    theme, timeFormat, endMark, showSummary, showCookies, accentPick, padding
                )
            }
            // The sheet is composed only while this flag is true. Its dismiss callback clears the
            // flag, which removes the sheet on the next recomposition.
            if (readLayoutSheetOpen(showLayoutSheet)) {
                // The selected profile is read again on each recomposition, so switching profiles
                // while the sheet is open reopens it on the new profile.
                val layoutProfile = readProfile(selectedProfile)
                LayoutSheet(
                    layoutProfile,
                    cache,
                    cards,
                    { setAppBodyCounter(layoutTick, readCounter(layoutTick) + 1) },
                    { writeLayoutSheetOpen(showLayoutSheet, false) },
                )
            }
            // The state is read once into a local so the null check smart-casts, and the preview
            // and share action get the same bitmap.
            val previewBitmap = readBitmap(bitmap)
            if (previewBitmap != null) {
                // Keyed on the bitmap, so a new capture rebuilds the action instead of sharing the
                // old image.
                val sharePreview = remember(context, previewBitmap) {
                    { shareBitmapAndClear(context, previewBitmap, bitmap) }
                }
                // No keys are needed, because the lambda only writes the state holder. Setting the
                // bitmap to null hides the preview on the next recomposition.
                val dismissPreview = remember { { setAppBodyBitmap(bitmap, null); Unit } }
                SharePreview(
                    previewBitmap,
                    sharePreview,
                    dismissPreview,
                )
            }
        }
    }
}

/** The top-bar title: the app title on the main screen, the screen's name elsewhere. */
@Composable
private fun AppBarTitle(dark: Boolean, screen: MutableState<Screen>) {
    when (screen.value) {
        Screen.MAIN -> AppTitle(dark)
        Screen.SETTINGS -> Text("Settings")
        Screen.HISTORY -> Text("History")
    }
}

/**
 * The overflow menu: Share renders the summary or the selected profile's card into the share
 * preview; Card layout opens the layout sheet on a profile's dashboard.
 */
@Composable
private fun OverflowMenuItems(
    cards: Set<CardId>,
    scope: CoroutineScope,
    context: Context,
    repository: UsageRepository,
    cache: UsageCache,
    dark: Boolean,
    use24h: Boolean,
    showSummary: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    layoutSheetOpen: MutableState<Boolean>,
    selected: MutableState<Profile>,
    displayMode: MutableState<PaceText.Mode>,
    showOverPace: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>,
) {
    DropdownMenuItem(text = { Text("Share…") }, onClick = {
        menuOpen.value = false
        scope.launch {
            appBodyShareCard(
                showSummary.value, context, repository, cache, selected.value, dark, use24h,
                displayMode, showOverPace, bitmap,
            )
        }
    })
    if (!showSummary.value && cards.isNotEmpty()) {
        DropdownMenuItem(text = { Text("Card layout…") }, onClick = {
            menuOpen.value = false
            layoutSheetOpen.value = true
        })
    }
}

// Top of the app body: a banner while synthetic data is on, then the top app bar with
// back navigation, the history and settings buttons and the overflow menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppBodyTopBar(
    context: Context,
    cache: UsageCache,
    screenState: MutableState<Screen>,
    syntheticModeState: State<SyntheticSeries.Mode>,
    dark: Boolean,
    profileMenuEnabled: Boolean,
    summaryMenuEnabled: Boolean,
    menuOpen: MutableState<Boolean>,
    cards: Set<CardId>,
    scope: CoroutineScope,
    repository: UsageRepository,
    use24h: Boolean,
    showSummary: MutableState<Boolean>,
    layoutSheetOpen: MutableState<Boolean>,
    selected: MutableState<Profile>,
    displayMode: MutableState<PaceText.Mode>,
    showOverPace: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>,
) {
    Column {
        // The banner shows only on the main screen while synthetic data is on; other screens get a
        // plain bar with its standard insets.
        val bannerVisible = screenState.value == Screen.MAIN &&
            syntheticModeState.value != SyntheticSeries.Mode.OFF
        // Modifier order matters here: the background comes before the status-bar padding, so the
        // colour fills behind the status bar, while the click area and the 34dp height sit below
        // it.
        if (bannerVisible) {
            // Tapping the banner switches synthetic data off and refreshes the surfaces.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF9A6B1E))
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .clickable {
                        // The mode is switched before the refresh, so the refresh runs after
                        // synthetic data is already off.
                        SyntheticSeries.set(SyntheticSeries.Mode.OFF)
                        Surfaces.refresh(context, cache)
                    }
                    .height(34.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "SYNTHETIC DATA \u00b7 tap to turn off",
                    color = Color(0xFF1A1400),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.35.sp,
                )
            }
        }
        // The banner already pads for the status bar, so the bar takes no insets then.
        val insets = if (bannerVisible) WindowInsets(0) else TopAppBarDefaults.windowInsets
        TopAppBar(
            title = { AppBarTitle(dark, screenState) },
            navigationIcon = {
                if (screenState.value != Screen.MAIN) {
                    // The back arrow appears on every screen except the main one, where there is
                    // nowhere to go back to.
                    IconButton(onClick = { goBack(screenState) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            },
            actions = {
                if (screenState.value == Screen.MAIN) {
                    // The history and settings buttons appear only on the main screen and switch
                    // the screen state directly.
                    IconButton(onClick = { screenState.value = Screen.HISTORY }) {
                        Icon(Icons.Filled.DateRange, contentDescription = "History")
                    }
                    IconButton(onClick = { screenState.value = Screen.SETTINGS }) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings")
                    }
                    // With neither menu enabled, no overflow button is shown and the menu has no
                    // way to open.
                    if (profileMenuEnabled || summaryMenuEnabled) {
                        // The Box anchors the dropdown to the overflow button, so the menu opens
                        // next to it.
                        Box {
                            IconButton(onClick = { menuOpen.value = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "More")
                            }
                            // menuOpen alone controls whether the menu is expanded; dismissing it
                            // sets menuOpen back to false.
                            DropdownMenu(
                                expanded = menuOpen.value,
                                onDismissRequest = { menuOpen.value = false },
                            ) {
                                // The items get menuOpen as well as the other states they need.
                                OverflowMenuItems(
                                    cards, scope, context, repository, cache, dark, use24h,
                                    showSummary, menuOpen, layoutSheetOpen, selected, displayMode,
                                    showOverPace, bitmap,
                                )
                            }
                        }
                    }
                }
            },
            windowInsets = insets,
        )
    }
}

/** Scaffold body: shows the profile tabs, the settings or the history, depending on the current
 *  screen. The history gets the wider content width when two panes fit. */
@Composable
private fun mainScreenContent(
    repository: UsageRepository,
    use24h: Boolean,
    profile: Profile,
    screenState: MutableState<Screen>,
    sample: Boolean,
    context: Context,
    startOnSummary: Boolean,
    realRepo: UsageRepository,
    onEnterSample: () -> Unit,
    onExitSample: () -> Unit,
    paceModeState: MutableState<PaceText.Mode>,
    resetClockState: MutableState<Boolean>,
    showOverPaceState: MutableState<Boolean>,
    densityState: MutableState<Density>,
    chartSizeState: MutableState<ChartSize>,
    orientationState: MutableState<ChartOrientation>,
    layoutTickState: MutableIntState,
    tickState: MutableIntState,
    selectedProfileState: MutableState<Profile>,
    themeState: MutableState<String>,
    timeFormatState: MutableState<String>,
    markState: MutableState<UsageEndMark>,
    showSummaryState: MutableState<Boolean>,
    fourthFlagState: MutableState<Boolean>,
    accentPickState: MutableState<String>,
    innerPadding: PaddingValues,
) {
    // Only the history branch uses this width. The main and settings screens do their own layout
    // and get only the inner padding.
    val contentMax = when (screenState.value) {
        // Reads the width class from the composition, so the history screen switches widths when
        // the available width changes.
        Screen.HISTORY -> if (LocalWidthClass.current.twoPane) WideMaxWidth else ContentMaxWidth
        else -> ContentMaxWidth
    }
    when (screenState.value) {
        // onLayoutChanged bumps the same counter that is passed in as layoutTick, so each layout
        // change hands ProfileTabs a new layoutTick value.
        Screen.MAIN -> ProfileTabs(
            repo = repository,
            use24h = use24h,
            mode = paceModeState.value,
            resetClock = resetClockState.value,
            showOverPace = showOverPaceState.value,
            density = densityState.value,
            chartSize = chartSizeState.value,
            chartOrientation = orientationState.value,
            layoutTick = layoutTickState.intValue,
            tick = tickState.intValue,
            startProfile = profile,
            onOpenSettings = { screenState.value = Screen.SETTINGS },
            modifier = Modifier.padding(innerPadding),
            // In sample mode the chosen profile is not persisted.
            onProfileChange = { p ->
                selectedProfileState.value = p
                if (!sample) LastAccount.set(context, p.key)
            },
            startOnSummary = startOnSummary,
            onSummaryChange = { showSummaryState.value = it },
            onLayoutChanged = { layoutTickState.intValue = layoutTickState.intValue + 1 },
            realRepo = realRepo,
            sample = sample,
            onEnterSample = onEnterSample,
            onExitSample = onExitSample,
        )

        // Every settings callback writes straight into the shared state holders, so changes carry
        // over to the main tabs when the screen switches back.
        Screen.SETTINGS -> SettingsScreen(
            repository = repository,
            use24h = use24h,
            themeMode = themeState.value,
            onThemeModeChange = { themeState.value = it },
            timeFormat = timeFormatState.value,
            onTimeFormatChange = { timeFormatState.value = it },
            paceMode = paceModeState.value,
            onPaceModeChange = { paceModeState.value = it },
            markMode = markState.value,
            onMarkModeChange = { markState.value = it },
            resetClock = resetClockState.value,
            onResetClockChange = { resetClockState.value = it },
            showOverPace = showOverPaceState.value,
            onShowOverPaceChange = { showOverPaceState.value = it },
            density = densityState.value,
            onDensityChange = { densityState.value = it },
            chartSize = chartSizeState.value,
            onChartSizeChange = { chartSizeState.value = it },
            chartOrientation = orientationState.value,
            onChartOrientationChange = { orientationState.value = it },
            accentName = accentPickState.value,
            onAccentChange = { accentPickState.value = it },
            showSaveKeyDialog = fourthFlagState.value,
            onSaveKey = { fourthFlagState.value = true },
            sample = sample,
            onEnterSample = onEnterSample,
            onExitSample = onExitSample,
            modifier = Modifier.padding(innerPadding),
        )

        else -> ContentColumn(modifier = Modifier.padding(innerPadding), maxWidth = contentMax) {
            Spacer(Modifier.height(8.dp))
            // In sample mode the history gets its sample banner here; the main tabs and the
            // settings are passed sample and show their own.
            if (sample) {
                SampleBanner(
                    onExitSample,
                    Modifier.padding(top = 6.dp),
                )
            }
            // Unlike the main tabs, a profile picked here only updates selectedProfileState and is
            // never stored with LastAccount, even outside sample mode.
            HistoryScreen(
                repository = repository,
                reloadTick = tickState.intValue,
                onProfileChange = { selectedProfileState.value = it },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Clears the pending share bitmap, writes it to a file and opens the share chooser for it. */
private fun shareBitmapAndClear(context: Context, bitmap: Bitmap, state: MutableState<Bitmap?>) {
    // The pending bitmap is cleared before writing and launching the chooser, so it is already
    // gone even if either of those steps throws.
    state.value = null
    context.startActivity(ShareCard.Files.chooser(ShareCard.Files.write(context, bitmap)))
}

@Composable
private fun ProfileTabs(
    repo: UsageRepository,
    use24h: Boolean,
    mode: PaceText.Mode,
    resetClock: Boolean,
    showOverPace: Boolean,
    density: Density,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    layoutTick: Int,
    tick: Int,
    startProfile: Profile,
    onOpenSettings: () -> Unit,
    modifier: Modifier,
    onProfileChange: (Profile) -> Unit,
    startOnSummary: Boolean = false,
    onSummaryChange: (Boolean) -> Unit = {},
    onLayoutChanged: () -> Unit = {},
    // The real repository, used by the store-change card and the pages;
    // defaults to [repo].
    realRepo: UsageRepository = repo,
    sample: Boolean = false,
    onEnterSample: () -> Unit = {},
    onExitSample: () -> Unit = {},
) {
    // Configured profiles only; with none configured, the first registered
    // profile stands in.
    val configured = repo.configuredProfiles()
    // registry().first() throws on an empty registry, so at least one profile must be registered.
    // This fallback also means pages is never empty.
    val configuredProfiles =
        if (configured.isEmpty()) listOf(repo.registry().first()) else configured
    // The "All" page (a null entry) leads the list when SummaryRank shows its
    // tab. Page i ↔ pages[i].
    val pages: List<Profile?> =
        (if (SummaryRank.tabShown(repo.configuredProfiles().size)) {
            // tabShown gets the count of truly configured profiles. With none configured it sees
            // 0, even though the fallback profile fills one page.
            listOf<Profile?>(null)
        } else {
            emptyList()
        }) + configuredProfiles
    // The page to show first, by STABLE key so the choice survives a change in
    // the list (providers signing in/out, the All page toggling).
    var selectedKey by rememberSaveable { mutableStateOf(if (startOnSummary) ALL_KEY else startProfile.key) }
    // A key missing from pages falls back to page 0. For example, with startOnSummary set but the
    // All tab hidden, ALL_KEY matches nothing and the first profile shows.
    val startPage =
        pages.indexOfFirst { (it?.key ?: ALL_KEY) == selectedKey }.let { if (it < 0) 0 else it }
    val pagerState = rememberPagerState(initialPage = startPage, pageCount = { pages.size })

    // When the list changes, the saved key can land on a different index, and this moves the pager
    // there. The check skips a scroll when the pager already sits on that page.
    LaunchedEffect(startPage) {
        if (pagerState.currentPage != startPage) pagerState.scrollToPage(startPage)
    }
    // The settled page IS the truth — it follows a fling, a keyboard page key,
    // and a programmatic scroll alike, so the parent's record of the current tab
    // stays exact.
    LaunchedEffect(pagerState.currentPage, pages) {
        // Clamping keeps a stale currentPage usable after the list shrinks. For example, page 3
        // with only 2 pages left reads page 1. The range is valid because pages holds at least one
        // entry.
        val settled = pages.getOrNull(pagerState.currentPage.coerceIn(0, pages.lastIndex))
        // A null entry is the All page.
        if (settled == null && pages.isNotEmpty()) {
            selectedKey = ALL_KEY
            onSummaryChange(true)
        } else if (settled != null) {
            selectedKey = settled.key
            onSummaryChange(false)
            // The profile callback fires only for profile pages. Landing on All leaves the
            // parent's last profile as it was.
            onProfileChange(settled)
        }
    }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // On windows shorter than 480dp the top cards are not drawn above the
    // pager; the pages get told so instead.
    val compact = LocalWindowHeight.current < 480.dp
    // The credential store's live state; a change re-resolves the cards.
    val credentialState = CredentialStoreOpener.state.collectAsState()
    // Read once for this composition; later changes to the cache settings are not picked up here.
    val cache = remember { repo.cacheSettings() }
    // Whether the weekly first notice is still pending.
    val weeklyPending = remember { mutableStateOf(cache.weeklyFirstNotice() == "pending") }
    val noticeCard: @Composable (Modifier) -> Unit = { cardModifier ->
        ProfileTabsWeeklyNotice(cache, onLayoutChanged, repo, context, weeklyPending, cardModifier)
    }
    val fillModifier = modifier.fillMaxSize()
    Column(modifier = fillModifier) {
      // On taller windows the sample banner and the top cards sit above the
      // tab strip.
      if (!compact) {
        // The top cards are capped narrower than the chart column below them.
        val chrome = Modifier
          .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
          .widthIn(max = ChartColumnMaxWidth - 40.dp)
          .fillMaxWidth()
        Column(
          modifier = Modifier.fillMaxWidth(),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // These draw in this order from top to bottom, and every card shares the same width and
          // padding.
          if (sample) SampleBannerSlot(onExitSample)
          DegradedStoreNotice(use24h, chrome)
          StoreChangeCard(realRepo, use24h, onOpenSettings, chrome)
          CrashCard(use24h, chrome)
          noticeCard(chrome)
        }
      }

      // The tab strip shows only when there is more than one page.
      if (pages.size > 1) {
        // Clamped for the same reason as the settled page, since positions[c] must exist for the
        // indicator.
        val c = pagerState.currentPage.coerceIn(0, pages.lastIndex)
        val activeColor = MaterialTheme.colorScheme.onSurface
        val stripContent = @Composable {
          ProfileTabItems(pages, c, scope, context, pagerState, activeColor, repo)
        }
        // The shared tab strip with a custom indicator in the primary colour.
        ProfileTabStrip(
          selected = c,
          contentColor = activeColor,
          indicator = { positions ->
            with(TabRowDefaults) {
              SecondaryIndicator(
                modifier = Modifier.tabIndicatorOffset(positions[c]),
                color = MaterialTheme.colorScheme.primary,
              )
            }
          },
          labels = repo.cacheSettings().let { tabCache ->
            pages.map { profile ->
              @Composable { if (profile == null) AllTabLabel() else ProviderTabLabel(tabCache, profile) }
            }
          },
        ) {
          stripContent()
        }
      }

      // The pager owns the rest: horizontal swipe through the pages,
      // top-aligned so each page starts at the top of the pane.
      HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
      ) { pageIndex ->
        // Every page sits in the same column, capped at the chart column width.
        ContentColumn(maxWidth = ChartColumnMaxWidth) {
          // compact is passed through so a page can draw the top cards itself when they are not
          // shown above the pager.
          ProfileTabPage(
            compact, sample, onExitSample, use24h, realRepo, onOpenSettings, noticeCard, pages,
            pageIndex, repo, configuredProfiles, mode, showOverPace, tick, scope, context, pagerState,
            resetClock, density, chartSize, chartOrientation, layoutTick, onEnterSample, credentialState,
          )
        }
      }
    }
}

@Composable
private fun ProfileTabsWeeklyNotice(
    cache: UsageCache,
    onLayoutChanged: () -> Unit,
    repository: UsageRepository,
    context: Context,
    weeklyPending: MutableState<Boolean>,
    modifier: Modifier,
) {
    // The card is only composed while the flag is true; clearing it through either button removes
    // the card on the next recomposition.
    if (!readProfileTabFlag(weeklyPending)) return
    // Both buttons store the notice as seen.
    val dismiss = remember(cache) {
        {
            cache.markWeeklyFirstNoticeShown()
            setProfileTabFlag(weeklyPending, false)
        }
    }
    // Sets every profile's headline back to the 5-hour window, then calls onLayoutChanged().
    val moveFiveHour = remember(repository, cache, context, onLayoutChanged) {
        {
            // Headlines are written before Surfaces.refresh so the refreshed surfaces already read
            // FIVE_HOUR; onLayoutChanged runs last, after the notice flag is cleared.
            repository.profiles().forEach { cache.setHeadline(it, Headline.FIVE_HOUR) }
            cache.markWeeklyFirstNoticeShown()
            setProfileTabFlag(weeklyPending, false)
            Surfaces.refresh(context, cache)
            onLayoutChanged()
        }
    }
    WeeklyFirstNoticeCard(
        onDismiss = dismiss,
        onMoveToFiveHour = moveFiveHour,
        modifier = modifier,
    )
}

@Composable
private fun ProfileTabItems(
    pages: List<Profile?>,
    selected: Int,
    scope: CoroutineScope,
    context: Context,
    pagerState: PagerState,
    labelColor: Color,
    repository: UsageRepository,
) {
    pages.forEachIndexed { i, page ->
        val isSel = selected == i
        // Keying on the index keeps one stable click lambda per tab, so Tab is not handed a new
        // lambda on every recomposition.
        val onClick = remember(scope, context, pagerState, i) { { goToProfileTab(scope, context, pagerState, i) } }
        Tab(
            selected = isSel,
            onClick = onClick,
            text = {
                // A null entry is the all-profiles summary tab.
                if (page == null) {
                    AllTabLabel()
                } else {
                    ProviderTabLabel(repository.cacheSettings(), page)
                }
            },
            selectedContentColor = labelColor,
            unselectedContentColor = labelColor.copy(alpha = 0.6f),
        )
    }
}

@Composable
private fun ColumnScope.ProfileTabPage(
    compact: Boolean,
    sample: Boolean,
    onExitSample: () -> Unit,
    use24h: Boolean,
    realRepo: UsageRepository,
    onOpenSettings: () -> Unit,
    noticeCard: @Composable (Modifier) -> Unit,
    pages: List<Profile?>,
    pageIndex: Int,
    repo: UsageRepository,
    configuredProfiles: List<Profile>,
    mode: PaceText.Mode,
    showOverPace: Boolean,
    tick: Int,
    scope: CoroutineScope,
    context: Context,
    pagerState: PagerState,
    resetClock: Boolean,
    density: Density,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    layoutTick: Int,
    onEnterSample: () -> Unit,
    credentialState: State<CredentialStoreOpener.State>,
) {
    Spacer(Modifier.height(16.dp))
    if (compact) {
        val bannerSlot = Modifier.fillMaxWidth().padding(bottom = 12.dp)
        // The sample banner takes no modifier, while the cards below share bannerSlot's full width
        // and 12dp bottom gap.
        if (sample) SampleBannerSlot(onExitSample)
        DegradedStoreNotice(use24h = use24h, modifier = bannerSlot)
        StoreChangeCard(realRepo, use24h, onOpenSettings, bannerSlot)
        CrashCard(use24h = use24h, modifier = bannerSlot)
        noticeCard(bannerSlot)
    }
    // A pageIndex past the end of pages also yields null, so an out-of-range page falls back to
    // the summary screen just like the null entry.
    val pageProfile = pages.getOrNull(pageIndex)
    if (pageProfile == null) {
        val openProfileTab = remember(pages, scope, context, pagerState) {
            { id: Profile ->
                val idx = pages.indexOf(id)
                // A profile with no tab of its own is ignored, so clicks on it in the summary do
                // nothing.
                if (idx >= 0) goToProfileTab(scope, context, pagerState, idx)
            }
        }
        SummaryScreen(
            repository = repo,
            profiles = configuredProfiles,
            mode = mode,
            use24h = use24h,
            showOverPace = showOverPace,
            tick = tick,
            onProfileClick = openProfileTab,
        )
    } else {
        // A new credential-store version rebuilds the profile screen's state.
        key(readProfileTabsCredentialState(credentialState).version) {
            ProfileScreen(
                repo,
                pageProfile,
                use24h,
                mode,
                resetClock,
                showOverPace,
                density,
                chartSize,
                chartOrientation,
                layoutTick,
                tick,
                onOpenSettings,
                onEnterSample,
            )
        }
    }
    Spacer(Modifier.height(24.dp))
}

private fun goToProfileTab(
    scope: CoroutineScope,
    context: Context,
    state: PagerState,
    index: Int,
) {
    // Pager scrolling suspends, so it runs in the caller's scope rather than inside the click
    // handler.
    scope.launch {
        // With reduced motion, jump straight to the page without animating.
        val reduced = Motion.reduced(Motion.scale(context))
        // scrollToPage jumps straight to the page, while animateScrollToPage scrolls through the
        // pages in between.
        if (reduced) state.scrollToPage(index) else state.animateScrollToPage(index)
    }
}

private fun readProfileTabString(state: MutableState<String>): String = state.value

private fun readProfileTabFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setProfileTabFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

@Composable
private fun AllTabLabel() {
    // Read here because MaterialTheme needs composition, which the Canvas draw block lacks.
    val iconColor = MaterialTheme.colorScheme.onSurface
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Three horizontal rounded bars on a 24-unit grid: (top, length) of each bar.
        Canvas(modifier = Modifier.size(20.dp)) {
            // One grid unit is a 24th of the canvas width, so the icon scales with its size: at
            // 20.dp each unit is 20/24 dp. The widest bar spans x 3 to 21, leaving equal 3-unit
            // margins.
            val u = size.width / 24f
            // Corner radius 1.5 is half the 3-unit bar height, giving fully rounded ends.
            listOf(
                5f to 18f,
                10.5f to 12f,
                16f to 15f,
            ).forEach { (y, w) ->
                drawRoundRect(
                    color = iconColor,
                    topLeft = Offset(3f * u, y * u),
                    size = Size(w * u, 3f * u),
                    cornerRadius = CornerRadius(1.5f * u),
                )
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text("All")
    }
}

// The screen for one profile: remembered state for the profile, a gate on stored
// credentials, the usage cards with their expand and collapse controls, and the
// status line with any error notice below it.
@Composable
private fun ProfileScreen(
    repository: UsageRepository,
    profile: Profile,
    use24h: Boolean,
    mode: PaceText.Mode,
    resetClock: Boolean,
    showOverPace: Boolean,
    density: Density,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    layoutTick: Int,
    tick: Int,
    onOpenSettings: () -> Unit,
    onEnterSample: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val cache = remember { repository.cacheSettings() }
    val refreshing = remember { mutableStateOf(false) }
    val banner = remember { mutableStateOf<String?>(null) }

    // Kept per profile, so switching profiles starts from that profile's stored snapshot and not
    // the previous one's.
    val snapshotState = remember(profile) { mutableStateOf<Snapshot?>(repository.snapshot(profile)) }
    val snapshot = snapshotState.value ?: repository.snapshot(profile)
    // Re-read on every tick as well as on a profile change, so the screen picks up fetches that
    // did not start from this screen.
    LaunchedEffect(tick, profile) { setProfileScreenSnapshot(snapshotState, repository.snapshot(profile)) }
    val data = snapshot.data
    // Keyed on fetchedAt, so the history points are read again only after a newer fetch lands, not
    // on every tick.
    val history = remember(profile, snapshot.fetchedAt) {
        repository.history().points(profile)
    }
    val serif = Rooms.forProvider(profile.provider).serifHeadline
    val compact = density == Density.COMPACT
    val credStore by CredentialStoreOpener.state.collectAsState()
    // Without credentials the screen shows nothing while the credential store is
    // degraded and not held; otherwise a card with the profile's label.
    if (!repository.hasCredentials(profile)) {
        // This returns before the status line, so no refresh control is shown either.
        if (credStore.degraded && !credStore.held) return
        val label = cache.profileLabel(profile)
        Card {
            Text(
                text = label,
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The sample entry is offered only outside sample mode and only while no profile is
        // configured at all.
        if (!repository.isSample() && repository.configuredProfiles().isEmpty()) {
            SampleEntry(onEnterSample)
        }
        return
    }

    if (data == null) {
        // A plan error gets no placeholder text.
        if (snapshot.lastStatusKind != ErrorKind.PLAN.key) {
            Text(
                text = "No data yet — try Refresh now.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
        }
    } else {
        val creditsOn = cache.creditsVisible(profile)
        // Credits reach the cards only when the data marks them reportable and the profile has
        // them switched on.
        val credits = data.credits?.takeIf { it.isReportable && creditsOn }
        val available = dataCards(data, creditsOn)
        // Re-read whenever the layout is edited (layoutTick).
        val layout = remember(profile, layoutTick) {
            cardOrderLayout(cache.layout(profile), cache.headline(profile))
        }
        val modelTiles = remember(profile, layoutTick) { cache.showModelLimits(profile) }
        val deck = drawnCards(layout, available)
        val cards = deck.main
        val more = deck.folded
        val headlineSwap = tileStartsOnFive(layout, data.session != null)
        // Two independent disclosures: whether the folded cards are shown, and which
        // cards are open.
        var showMore by remember(profile) { mutableStateOf(false) }
        // Seeded from the stored per-profile open state; toggles of main cards are written back at
        // once.
        var expanded by remember(profile) {
            mutableStateOf(
                CardId.entries.filter { cache.expanded(profile, it) }.toSet(),
            )
        }
        // Open state of the folded cards, kept apart from the main cards and only
        // for this session.
        var moreExpanded by remember(profile) { mutableStateOf(emptySet<CardId>()) }
        val rowExpansion: (CardId, reveal: Boolean) -> Boolean = { id, reveal ->
            if (reveal) id in moreExpanded else id in expanded
        }
        val onToggleCollapse: (CardId, reveal: Boolean) -> Unit = { id, reveal ->
            if (reveal) {
                // Folded cards toggle only in this set and are never written to the cache.
                moreExpanded = if (id in moreExpanded) moreExpanded - id else moreExpanded + id
            } else {
                // The new state is decided before the set changes, so the stored value matches
                // what the card now shows.
                val open = id !in expanded
                expanded = if (open) expanded + id else expanded - id
                cache.setExpanded(profile, id, open)
            }
        }
        var chartSelection by remember(profile) {
            mutableStateOf(cache.weeklyChart(profile))
        }
        val modelCaps = data.modelCaps
        // The saved chart choice is checked against the model names in the current data.
        val chartModel = weeklyChartSelection(chartSelection, modelCaps.map { it.modelName })

        // Renders one card of the arrangement; the Boolean tells whether it sits in
        // the folded part.
        val card: @Composable (CardId, Boolean) -> Unit = @Composable { memberId, reveal ->
            MainCard(
                id = memberId,
                compact = compact,
                data = data,
                history = history,
                expanded = rowExpansion(memberId, reveal),
                onToggleExpand = { onToggleCollapse(memberId, reveal) },
                chartSelection = chartModel,
                onSelectChart = { model ->
                    chartSelection = model
                    cache.setWeeklyChart(profile, model)
                },
                profile = profile,
                use24h = use24h,
                mode = mode,
                resetClock = resetClock,
                showOverPace = showOverPace,
                chartSize = chartSize,
                chartOrientation = chartOrientation,
                showModelLimits = modelTiles,
                tileStartsOnFive = headlineSwap,
                credits = credits,
                serifHeadline = serif,
            )
        }
        for ((slot, memberId) in cards.withIndex()) {
            // Spacing goes only between cards, never above the first one.
            if (slot > 0) Spacer(Modifier.height(12.dp))
            card(memberId, false)
        }
        if (more.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // The count shown is the number of folded cards.
            MoreDisclosure(showMore, more.size, { showMore = !showMore })
            if (showMore) {
                for (memberId in more) {
                    Spacer(Modifier.height(8.dp))
                    card(memberId, true)
                }
            }
        }
        if (available.isEmpty()) {
            Text(
                text = "This account reports no usage windows right now.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(16.dp))
    }

    // Current time, taken again on each tick.
    val now = remember(tick) { System.currentTimeMillis() }
    StatusLine(
        snapshot.fetchedAt,
        snapshot.lastAttemptAt,
        snapshot.lastStatus == "OK",
        refreshing.value,
        now,
        repository.isSample(),
        {
            // The refresh result replaces the banner, and the snapshot is read again so the cards
            // and the status line show the fetch that just ran.
            scope.launch { profileScreenRefresh(repository, profile, refreshing, banner, snapshotState) }
        },
    )
    banner.value?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }
    // Any status other than "OK" brings up the notice, including the backoff time stored for this
    // profile.
    if (snapshot.lastStatus != "OK") {
        Spacer(Modifier.height(6.dp))
        ErrorNotice(snapshot, profile.provider, cache.backoffUntil(profile), use24h, onOpenSettings)
    }
}

/** Preview of the exact snapshot Share sends. */
@Composable
private fun SharePreview(
    bitmap: Bitmap,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Converting once per bitmap avoids re-wrapping it on every recomposition; a new bitmap
    // triggers a fresh conversion.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onShare) { Text("Share") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Share snapshot") },
        text = {
            Image(
                bitmap = image,
                contentDescription = "The snapshot that will be shared",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                    .clip(RoundedCornerShape(16.dp)),
            )
        },
    )
}

/**
 * The top-bar title: "Cooldown" beside each provider's own mark. When that
 * run doesn't fit the available width, it collapses to the single app
 * badge, never wrapping (the title line stays one row).
 */
@Composable
private fun AppTitle(dark: Boolean) {
    // Text below takes this same ambient style by default, so the measured width matches what is
    // drawn.
    val style = LocalTextStyle.current
    // The title text width is checked against the whole width available to
    // this title (the BoxWithConstraints max width).
    val measurer = rememberTextMeasurer()
    BoxWithConstraints {
        val textWidth = with(LocalDensity.current) {
            // Pixels are converted to dp so the width can be compared with maxWidth, which
            // BoxWithConstraints reports in dp.
            measurer.measure("Cooldown", style).size.width.toDp()
        }
        val fits = AppTitleMarks.fits(maxWidth, textWidth)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (fits) {
                // Spacers go only between marks, so no gap comes before the first.
                AppTitleMarks.providers.forEachIndexed { i, provider ->
                    if (i > 0) Spacer(Modifier.width(AppTitleMarks.GAP))
                    ProviderMark(
                        provider = provider,
                        size = AppTitleMarks.MARK,
                        tint = Palette.color(provider.themeName, dark),
                    )
                }
            } else {
                Image(
                    painter = painterResource(R.drawable.ic_app_mark),
                    contentDescription = null,
                    modifier = Modifier.size(AppTitleMarks.TILE),
                )
            }
            // This gap applies in both branches, so the text sits the same distance from either
            // the marks or the badge.
            Spacer(Modifier.width(AppTitleMarks.TEXT_GAP))
            // No wrapping and one line keep the title a single row even when the text alone is
            // wider than the space.
            Text("Cooldown", softWrap = false, maxLines = 1)
        }
    }
}

@Composable
internal fun errorNoticeContent(
    kind: ErrorKind,
    provider: Provider,
    color: Color,
    text: String,
    context: Context,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title names the failure for this provider.
        Text(kind.title(provider), style = MaterialTheme.typography.bodyMedium, color = color, fontWeight = FontWeight.SemiBold)
        Text(
            text,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            color = color.copy(alpha = 0.8f),
        )
        // Recovery action per failure kind; other kinds show nothing.
        when (kind) {
            ErrorKind.AUTH -> TextButton(onClick = onAction) { Text("Sign in again") }
            // This kind's action is built by Channel, which receives the same onAction the sign-in
            // button gets.
            ErrorKind.INVALID_RESPONSE -> Channel.InvalidResponseAction(onAction)
            ErrorKind.NETWORK, ErrorKind.SERVER -> {
                // Keyed on context and provider, so the click lambda keeps its identity across
                // recompositions and is rebuilt only when either changes.
                val openStatus = remember(context, provider) {
                    { openInBrowser(context, QuickLinks.statusUrl(provider), null) }
                }
                TextButton(onClick = openStatus) { Text(QuickLinks.statusLabel(provider)) }
            }
            // Open where the provider's plans are listed.
            ErrorKind.PLAN -> {
                val openPlans = remember(context, provider) {
                    { openInBrowser(context, QuickLinks.plansUrl(provider), null) }
                }
                TextButton(onClick = openPlans) { Text(QuickLinks.plansLabel(provider)) }
            }
            else -> Unit
        }
    }
}

/**
 * Renders the given profile's account to a shareable card bitmap, or returns
 * null when no widget account matches the profile.
 */
internal fun renderShareCard(
    context: Context,
    repo: UsageRepository,
    cache: UsageCache,
    profile: Profile,
    dark: Boolean,
    usageLeft: Boolean,
    showOverPace: Boolean,
): Bitmap? {
    // Clearing runs before any early return, so share files are cleared even when this returns
    // null.
    ShareCard.Files.clear(context)
    val synthetic = SyntheticSeries.isOn()
    val histPoints = repo.history().points(profile)
    // Accounts are matched by key; with no match, nothing is rendered and the result is null.
    val account = WidgetHost.accounts(
        context, cache, dark, false,
    ).find { it.key == profile.key } ?: return null
    // Whether the session limit binds, from the account's data and its history.
    val binding = com.dalvenor.claudeusage.data.AccountRead.sessionBinding(
        account.data,
        com.dalvenor.claudeusage.data.AccountRead.sessionHitsLimitAtMs(account.data, histPoints),
    )
    val model = ShareCard.model(
        account,
        histPoints,
        dark,
        usageLeft,
        showOverPace,
        account.synthetic || synthetic || SampleMode.isOn(),
        cache.headline(profile),
        binding,
    )
    return ShareCard.render(context, model)
}

/**
 * Renders the summary of the configured accounts that pass the saved summary
 * filter to a shareable image, or returns null when no row has a reading.
 */
internal fun renderSummaryCard(
    context: Context,
    repo: UsageRepository,
    cache: UsageCache,
    dark: Boolean,
    mode: PaceText.Mode,
    use24h: Boolean,
    showOverPace: Boolean,
): Bitmap? {
    // Clearing runs before the reading check, so it happens even when this returns null.
    ShareCard.Files.clear(context)
    val profiles = repo.configuredProfiles()
    val filter = cache.summaryFilter(profiles)
    val shown = profiles.filter { filter.matches(cache.tag(it)) }
    val rows = summaryRows(
        repo,
        shown,
        shown.associateWith { repo.history().points(it) },
    )
    // Returning here skips building accounts and the model when no row has a reading.
    if (!com.dalvenor.claudeusage.share.SummarySnapshot.hasReading(rows)) return null
    val accounts = WidgetHost.accounts(context, cache, dark, false)
    val model = com.dalvenor.claudeusage.share.SummarySnapshot.model(
        accounts = accounts,
        rows = rows,
        tags = shown.associate { it.key to cache.tag(it) },
        filter = filter,
        order = cache.summaryOrder(),
        layers = cache.mapLayers(),
        mode = mode,
        use24h = use24h,
        dark = dark,
        showOverPace = showOverPace,
        synthetic = SyntheticSeries.isOn() || SampleMode.isOn() ||
            accounts.any { it.synthetic && shown.any { p -> p.key == it.key } },
        accentOf = { row -> Palette.color(Palette.accentName(cache, row.profile), dark) },
        tagMarks = cache.tagMarks(),
    )
    return com.dalvenor.claudeusage.share.SummarySnapshot.render(context, model)
}

/**
 * Writes through intValue so the Int stays unboxed; composables that read this state are scheduled
 * to recompose.
 */
private fun setAppBodyCounter(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Null clears the held bitmap; the previous Bitmap is only dropped from the state here, not
 * recycled.
 */
internal fun setAppBodyBitmap(
    state: MutableState<Bitmap?>,
    bitmap: Bitmap?,
) {
    state.value = bitmap
}

private fun setAppBodyTabIndex(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Reading value inside a composable subscribes that scope, so a later mode change recomposes the
 * caller.
 */
private fun readAppBodySyntheticMode(
    state: State<SyntheticSeries.Mode>,
): SyntheticSeries.Mode = state.value

private fun setProfileTabsText(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun readProfileTabsCredentialState(
    state: State<CredentialStoreOpener.State>,
): CredentialStoreOpener.State = state.value

internal fun setProfileScreenText(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

internal fun setProfileScreenSnapshot(
    state: MutableState<Snapshot?>,
    snapshot: Snapshot?,
) {
    state.value = snapshot
}

private fun readProfileScreenCredentialState(
    state: State<CredentialStoreOpener.State>,
): CredentialStoreOpener.State = state.value

private fun setProfileScreenCardIds(
    state: MutableState<Set<CardId>>,
    value: Set<CardId>,
) {
    state.value = value
}

/**
 * Assign a new set each time; changing a set in place would not notify Compose.
 */
private fun setProfileScreenSelection(
    state: MutableState<Set<CardId>>,
    value: Set<CardId>,
) {
    state.value = value
}

private fun setProfileScreenFilter(state: MutableState<String?>, value: String?) {
    state.value = value
}

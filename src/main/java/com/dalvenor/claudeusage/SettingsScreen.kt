/*
 * Builds the Settings screen as a four-page horizontal pager under a tab header, with one page for
 * each entry in settingsTitles. Each appearance choice is written to UsageCache first and then
 * passed to its caller callback. Settings that have no callback, such as opening on the summary,
 * the poll interval and the notification switches, keep local state that is read from the cache
 * once. SettingsTabHeader measures the titles in a SubcomposeLayout to choose between fixed and
 * scrolling tabs. SurfacesSection and DiagnosticsSection run file and network work on
 * Dispatchers.IO and then bump a counter, which makes them re-read what that work changed.
 */
package com.dalvenor.claudeusage

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.channel.Channel
import com.dalvenor.claudeusage.data.ApiClient
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.diag.AppLog
import com.dalvenor.claudeusage.notify.Surfaces
import com.dalvenor.claudeusage.notify.UpdateNotification
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.ContentColumn
import com.dalvenor.claudeusage.ui.Density
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.UsageEndMark
import com.dalvenor.claudeusage.widgets.FacesGalleryActivity
import com.dalvenor.claudeusage.work.Polling
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant

/**
 * The Settings screen on four tabs: accounts (with sample data), appearance, notifications (with
 * polling and updates) and about (with diagnostics). Each appearance setting is stored in the
 * cache and handed to its callback, so the main tabs show it at once. [showSaveKeyDialog] and
 * [onSaveKey] open nothing here.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SettingsScreen(
    repository: UsageRepository,
    use24h: Boolean,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
    timeFormat: String,
    onTimeFormatChange: (String) -> Unit,
    paceMode: PaceText.Mode,
    onPaceModeChange: (PaceText.Mode) -> Unit,
    markMode: UsageEndMark,
    onMarkModeChange: (UsageEndMark) -> Unit,
    resetClock: Boolean,
    onResetClockChange: (Boolean) -> Unit,
    showOverPace: Boolean,
    onShowOverPaceChange: (Boolean) -> Unit,
    density: Density,
    onDensityChange: (Density) -> Unit,
    chartSize: ChartSize,
    onChartSizeChange: (ChartSize) -> Unit,
    chartOrientation: ChartOrientation,
    onChartOrientationChange: (ChartOrientation) -> Unit,
    accentName: String,
    onAccentChange: (String) -> Unit,
    showSaveKeyDialog: Boolean,
    onSaveKey: () -> Unit,
    sample: Boolean,
    onEnterSample: () -> Unit,
    onExitSample: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The cache settings are fetched once per repository instance, and a new repository gets them
    // again.
    val cache = remember(repository) { repository.cacheSettings() }
    // The page count comes from settingsTitles, so the header and the pager always agree; a fifth
    // title would add a page that falls into the else branch.
    val pager = rememberPagerState { settingsTitles.size }
    Column(modifier) {
        SettingsTabHeader(pager)
        // Top alignment keeps short pages starting at the top instead of being centred vertically.
        HorizontalPager(pager, Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) { page ->
            ContentColumn {
                // Page indices follow the order of settingsTitles, and the else branch covers page
                // 3, "About".
                when (page) {
                    0 -> {
                        if (sample) SectionCard { TextButton(onClick = onExitSample, content = exitSampleLabel) }
                        // takeUnless passes null while sample data is shown, so the accounts
                        // section gets no way to enter sample mode a second time.
                        AccountsSection(repository, onEnterSample.takeUnless { sample })
                    }
                    1 -> SectionCard {
                        // Every handler on this page writes the cache before calling the callback,
                        // so the stored value is already updated when the caller reacts.
                        ChoiceRows("Theme", listOf("system" to "System", "light" to "Light", "dark" to "Dark"), themeMode) {
                            cache.setThemeMode(it); onThemeModeChange(it)
                        }
                        // The accent options are the PER_PROVIDER entry followed by each palette
                        // theme name, and each one serves as both the stored value and its label.
                        ChoiceRows("Accent", (listOf(UsageCache.PER_PROVIDER) + Palette.themes.map { it.name }).map { it to it }, accentName) {
                            cache.setThemeColorName(it); onAccentChange(it)
                        }
                        ChoiceRows("Time format", listOf("system" to "System", "12h" to "12-hour", "24h" to "24-hour"), timeFormat) {
                            cache.setTimeFormat(it); onTimeFormatChange(it)
                        }
                        ChoiceRows("Show", listOf(PaceText.Mode.USED to "Used", PaceText.Mode.LEFT to "Left", PaceText.Mode.VS_PACE to "vs pace"), paceMode) {
                            cache.setUsageMode(it); onPaceModeChange(it)
                        }
                        ChoiceRows("End of the bar", listOf(UsageEndMark.ROUND to "Round", UsageEndMark.LINE to "Line", UsageEndMark.PACE to "Pace"), markMode) {
                            cache.setUsageEndMark(it); onMarkModeChange(it)
                        }
                        SwitchRow("Mark usage over pace", showOverPace) { cache.setShowOverPace(it); onShowOverPaceChange(it) }
                        SwitchRow("Reset time as a clock time", resetClock) { cache.setResetClock(it); onResetClockChange(it) }
                        ChoiceRows("Density", listOf(Density.COMFORTABLE to "Comfortable", Density.COMPACT to "Compact"), density) {
                            cache.setDensity(it); onDensityChange(it)
                        }
                        ChoiceRows("Chart size", listOf(ChartSize.SMALL to "Small", ChartSize.MEDIUM to "Medium", ChartSize.LARGE to "Large"), chartSize) {
                            cache.setChartSize(it); onChartSizeChange(it)
                        }
                        ChoiceRows("Chart layout", listOf(ChartOrientation.ACROSS to "Across", ChartOrientation.DOWN to "Down"), chartOrientation) {
                            cache.setChartOrientation(it); onChartOrientationChange(it)
                        }
                        // This state is read from the cache only on the page's first composition,
                        // and the cache write is what keeps the choice across launches.
                        val onSummary = remember { mutableStateOf(cache.openOnSummary()) }
                        SwitchRow("Open on the summary", onSummary.value) { cache.setOpenOnSummary(it); onSummary.value = it }
                    }
                    2 -> {
                        SectionCard {
                            val poll = remember { mutableStateOf(cache.pollIntervalMinutes()) }
                            // The options are 5, 15, 30 and 60 minutes; a stored interval outside
                            // these, such as 10, leaves no row selected.
                            ChoiceRows("Check usage every", listOf(5L, 15L, 30L, 60L).map { it to "$it min" }, poll.value) {
                                cache.setPollIntervalMinutes(it); poll.value = it
                                // In sample mode only the stored interval changes, and the
                                // periodic polling schedule is left as it is.
                                if (!sample) Polling.schedulePeriodic(context, it)
                            }
                        }
                        // In sample mode, sectionCardSample takes the place of the notification
                        // switches.
                        if (sample) sectionCardSample() else SurfacesSection(context, cache, use24h)
                    }
                    else -> {
                        DiagnosticsSection(context, repository)
                        SectionCard {
                            // The installed version string is appended to the title text.
                            Text("Cooldown ${UpdateNotification.installedVersion(context)}", style = MaterialTheme.typography.titleSmall)
                            // This starts the faces gallery as a separate activity from the
                            // composition's context.
                            TextButton(onClick = { context.startActivity(Intent(context, FacesGalleryActivity::class.java)) }, content = facesGalleryLabel)
                        }
                    }
                }
            }
        }
    }
}

/** One title per pager page of [SettingsScreen]. */
private val settingsTitles = listOf("Accounts", "Appearance", "Notifications", "About")

/**
 * Settings' tab header, measured as ProfileTabStrip measures the main tabs: fixed tabs when every
 * title fits its share of the width ([SettingsTabs.fit]), otherwise a scrolling row. A click
 * scrolls the pager through [scrollToTab].
 */
@Composable
private fun SettingsTabHeader(pager: PagerState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val titleSmall = MaterialTheme.typography.titleSmall
    SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
        // Text is one layout node, so widths line up index for index with the titles. They are only
        // measured, never placed, so they keep out of the semantics tree. fit compares raw floats:
        // widths, share and padding are all in px.
        val widths = subcompose("titles") { settingsTitles.forEach { Text(it, Modifier.clearAndSetSemantics {}, style = titleSmall) } }
            .map { it.maxIntrinsicWidth(Constraints.Infinity).toFloat() }
        // Each tab's share is the full width divided by the number of titles, so 1080px over four
        // titles gives 270px; one title that is too wide for 270px once the padding is added
        // switches the header to the scrolling row.
        val fixed = SettingsTabs.fit(widths, constraints.maxWidth.toFloat() / widths.size, SettingsTabs.FIXED_PADDING.toPx())
        // The fixed padding is the same amount that fit added, so a title judged to fit still fits
        // once it is laid out.
        val padding = if (fixed) SettingsTabs.FIXED_PADDING else SettingsTabs.SCROLL_PADDING
        // One tabs lambda serves both row kinds, so the click handling and the styling cannot
        // drift apart between them.
        val tabs = @Composable {
            settingsTitles.forEachIndexed { i, title ->
                Tab(
                    pager.currentPage == i, { scope.launch { scrollToTab(context, pager, i) } }, Modifier.heightIn(min = 48.dp),
                    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ) {
                    // The padding is split over both sides, as fit adds it once to each width.
                    Text(title, Modifier.padding(horizontal = padding / 2), style = titleSmall, maxLines = 1)
                }
            }
        }
        // The slot id changes with the mode, so switching between fixed and scrolling composes the
        // other row fresh rather than reusing a slot meant for a different composable; minHeight
        // is cleared so the row keeps its own height.
        val row = subcompose(if (fixed) "fixed" else "scrolling") {
            if (fixed) TabRow(pager.currentPage, tabs = tabs)
            else ScrollableTabRow(pager.currentPage, edgePadding = 0.dp, tabs = tabs)
        }.map { it.measure(constraints.copy(minHeight = 0)) }
        // The height is the tallest measured row, or 0 if nothing was measured, and every row is
        // placed at the origin.
        layout(constraints.maxWidth, row.maxOfOrNull { it.height } ?: 0) { row.forEach { it.place(0, 0) } }
    }
}

/** Notification, pinning and update-check switches; every change re-renders the surfaces. */
@Composable
private fun SurfacesSection(context: Context, cache: UsageCache, use24h: Boolean) {
    // The scope belongs to this composition, so leaving the page cancels an update check that is
    // still running.
    val scope = rememberCoroutineScope()
    val notify = remember { mutableStateOf(cache.notificationsEnabled()) }
    val pinned = remember { mutableStateOf(cache.pinnedEnabled()) }
    val autoUpdate = remember { mutableStateOf(cache.autoCheckUpdates()) }
    // This counter is bumped after each finished check, which re-keys the status read below.
    val checked = remember { mutableIntStateOf(0) }
    SectionCard {
        // The cache is written before Surfaces.refresh, so the refresh sees the new value; the
        // same order holds for the always-on switch.
        SwitchRow("Notifications", notify.value) { cache.setNotificationsEnabled(it); notify.value = it; Surfaces.refresh(context, cache) }
        SwitchRow("Always-on notification", pinned.value) { cache.setPinnedEnabled(it); pinned.value = it; Surfaces.refresh(context, cache) }
        SwitchRow("Check for updates", autoUpdate.value) {
            cache.setAutoCheckUpdates(it); autoUpdate.value = it
            // Only switching on starts a check. autoCheck runs on IO and the counter is bumped
            // after it returns, so a cancelled check never triggers a re-read.
            if (it) scope.launch { withContext(Dispatchers.IO) { Channel.autoCheck(context, cache) }; checked.intValue++ }
        }
        // Re-read after each check this screen starts.
        val status = remember(checked.intValue) { cache.updateStatus() }
        // Nothing is shown until a status has been stored; the time beside it is the last check
        // time in epoch milliseconds, shown as a clock time in the chosen 12- or 24-hour format.
        if (status != null) {
            Text(
                "$status · ${Fmt.timeOnly(Instant.ofEpochMilli(cache.lastUpdateCheckAt()), use24h)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The endpoint probe and the tail of the app log. */
@Composable
private fun DiagnosticsSection(context: Context, repo: UsageRepository) {
    val scope = rememberCoroutineScope()
    val running = remember { mutableStateOf(false) }
    // The probe starts on the CLAUDE_API host with the path "/".
    val host = remember { mutableStateOf(ApiClient.ProbeHost.CLAUDE_API) }
    val path = remember { mutableStateOf("/") }
    val result = remember { mutableStateOf("") }
    // The probe account starts as the first registry entry, and a row below is marked only while
    // it equals one of repo.profiles().
    val probeProfile = remember { mutableStateOf(repo.registry().first()) }
    val logLines = remember { mutableStateOf(emptyList<String>()) }
    val logTick = remember { mutableIntStateOf(0) }
    // The effect runs on first composition and again whenever logTick changes, and it reads the
    // log tail off the main thread.
    LaunchedEffect(logTick.intValue) { logLines.value = withContext(Dispatchers.IO) { readAppLogTail(context) } }
    SectionCard {
        Text("Diagnostics", style = MaterialTheme.typography.titleSmall)
        ChoiceRows("Account", repo.profiles().map { it to it.label }, probeProfile.value) { probeProfile.value = it }
        ChoiceRows("Host", ApiClient.ProbeHost.entries.map { it to it.provider.displayName }, host.value) { host.value = it }
        OutlinedTextField(path.value, { path.value = it }, Modifier.fillMaxWidth(), label = pathLabel, singleLine = true)
        TextButton(
            onClick = { scope.launch { runEndpointProbe(repo, running, host, path, result, probeProfile) } },
            enabled = !running.value,
        ) { Text("Probe") }
        // The result line is hidden until a probe has written a non-empty text.
        if (result.value.isNotEmpty()) Text(result.value, style = MaterialTheme.typography.bodySmall)
        Text(logLines.value.joinToString("\n"), style = MaterialTheme.typography.bodySmall)
        Row {
            // Bumping logTick restarts the LaunchedEffect above, which reads the log tail again.
            TextButton(onClick = { logTick.intValue++ }, content = reloadLabel)
            // Share sends the lines already loaded, not a fresh read of the file, as plain text
            // through the system chooser.
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, logLines.value.joinToString("\n"))
                context.startActivity(Intent.createChooser(send, null))
            }, content = shareLabel)
            // The file is deleted on IO first and the tick is bumped afterwards, so the reload
            // runs only once the deletion has finished.
            TextButton(onClick = {
                scope.launch { withContext(Dispatchers.IO) { AppLog.file(context).delete() }; logTick.intValue++ }
            }, content = clearLabel)
        }
    }
}

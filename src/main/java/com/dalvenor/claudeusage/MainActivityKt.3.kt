package com.dalvenor.claudeusage

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.share.ShareCard
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.Density
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.SampleBanner
import com.dalvenor.claudeusage.ui.UsageEndMark
import com.dalvenor.claudeusage.ui.ContentColumn
import com.dalvenor.claudeusage.ui.contentMaxWidth
import com.dalvenor.claudeusage.ui.twoPane
import com.dalvenor.claudeusage.ui.localWidthClass
import com.dalvenor.claudeusage.ui.wideMaxWidth

/** Scaffold body: shows the profile tabs, the settings or the history, depending on the current
 *  screen. The history gets the wider content width when two panes fit. */
@Composable
private fun mainScreenContent(
    repository: UsageRepository,
    showSampleBanner: Boolean,
    profile: Profile,
    screenState: MutableState<Screen>,
    isDemo: Boolean,
    context: Context,
    compact: Boolean,
    tabsRepository: UsageRepository,
    onSampleClick: () -> Unit,
    onOpenAbout: () -> Unit,
    paceModeState: MutableState<PaceText.Mode>,
    firstFlagState: MutableState<Boolean>,
    secondFlagState: MutableState<Boolean>,
    densityState: MutableState<Density>,
    chartSizeState: MutableState<ChartSize>,
    orientationState: MutableState<ChartOrientation>,
    countState: MutableIntState,
    historyReloadState: MutableIntState,
    profileState: MutableState<Profile>,
    videoTitleState: MutableState<String>,
    videoSubtitleState: MutableState<String>,
    markState: MutableState<UsageEndMark>,
    thirdFlagState: MutableState<Boolean>,
    fourthFlagState: MutableState<Boolean>,
    resetKeyState: MutableState<String>,
    innerPadding: PaddingValues,
) {
    // Only the history branch uses this width. The main and settings screens do their own layout
    // and get only the inner padding.
    val contentMax = when (screenState.value) {
        // Reads the width class from the composition, so the history screen switches widths when
        // the available width changes.
        Screen.HISTORY -> if (localWidthClass.current.twoPane) wideMaxWidth else contentMaxWidth
        else -> contentMaxWidth
    }
    when (screenState.value) {
        // onRefresh bumps the same counter that is passed in as refreshTick, so each refresh hands
        // ProfileTabs a new tick value.
        Screen.MAIN -> ProfileTabs(
            repository = repository,
            showSampleBanner = showSampleBanner,
            paceMode = paceModeState.value,
            pacingAverageFirst = firstFlagState.value,
            compactAxis = secondFlagState.value,
            density = densityState.value,
            chartSize = chartSizeState.value,
            chartOrientation = orientationState.value,
            refreshTick = countState.intValue,
            historyReloadTick = historyReloadState.intValue,
            initial = profile,
            onSettings = { screenState.value = Screen.SETTINGS },
            modifier = Modifier.padding(innerPadding),
            // In demo mode the chosen profile is not persisted.
            onProfileChange = { p ->
                profileState.value = p
                if (!isDemo) LastAccount.set(context, p.key)
            },
            compact = compact,
            onHistoryDataChad = { thirdFlagState.value = it },
            onRefresh = { countState.intValue = countState.intValue + 1 },
            tabsRepository = tabsRepository,
            isDemo = isDemo,
            onSampleClick = onSampleClick,
            onOpenAbout = onOpenAbout,
        )

        // Every settings callback writes straight into the shared state holders, so changes carry
        // over to the main tabs when the screen switches back.
        Screen.SETTINGS -> SettingsScreen(
            repository = repository,
            showSampleBanner = showSampleBanner,
            videoTitle = videoTitleState.value,
            onVideoTitleChange = { videoTitleState.value = it },
            videoSubtitle = videoSubtitleState.value,
            onVideoSubtitleChange = { videoSubtitleState.value = it },
            paceMode = paceModeState.value,
            onPaceModeChange = { paceModeState.value = it },
            markMode = markState.value,
            onMarkModeChange = { markState.value = it },
            pacingAverageFirst = firstFlagState.value,
            onFirstChange = { firstFlagState.value = it },
            compactAxis = secondFlagState.value,
            onAxisSetChange = { secondFlagState.value = it },
            density = densityState.value,
            onDensityChange = { densityState.value = it },
            chartSize = chartSizeState.value,
            onChartSizeChange = { chartSizeState.value = it },
            chartOrientation = orientationState.value,
            onChartOrientationChange = { orientationState.value = it },
            resetKey = resetKeyState.value,
            onResetKeyChange = { resetKeyState.value = it },
            showSaveKeyDialog = fourthFlagState.value,
            onSaveKey = { fourthFlagState.value = true },
            isDemo = isDemo,
            onSampleClick = onSampleClick,
            onOpenAbout = onOpenAbout,
            modifier = Modifier.padding(innerPadding),
        )

        else -> ContentColumn(modifier = Modifier.padding(innerPadding), maxWidth = contentMax) {
            Spacer(Modifier.height(8.dp))
            // The history banner depends on isDemo, not on showSampleBanner, which only the main
            // and settings screens receive.
            if (isDemo) {
                SampleBanner(
                    onOpenAbout,
                    Modifier.padding(top = 6.dp),
                )
            }
            // Unlike the main tabs, a profile picked here only updates profileState and is never
            // stored with LastAccount, even outside demo mode.
            HistoryScreen(
                repository = repository,
                reloadTick = historyReloadState.intValue,
                onProfileChange = { profileState.value = it },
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

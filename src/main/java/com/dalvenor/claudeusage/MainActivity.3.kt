package com.dalvenor.claudeusage

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.Density
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.UsageEndMark
import kotlinx.coroutines.CoroutineScope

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
    // "__all__" stands for every profile at once; null when no profile is configured
    onSelectedProfileChanged(
        when {
            // Checked before the empty-profile case, so "__all__" is reported even when no profile
            // is configured.
            readAllSelected(allSelected) -> "__all__"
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
    cache: UsageCache?,
    profiles: Set<String>,
    context: Context,
    screen: MutableState<Screen>,
    configured: State<Boolean>,
    ready: Boolean,
    readOnly: Boolean,
    refreshing: Boolean,
    selectedQueryKey: MutableState<String>,
    scope: CoroutineScope,
    repository: UsageRepository,
    multiProfile: Boolean,
    allSelected: MutableState<Boolean>,
    showLayoutSheet: MutableState<Boolean>,
    selectedProfile: MutableState<Profile>,
    searchText: MutableState<String>,
    labelText: MutableState<String>,
    bitmap: MutableState<Bitmap?>,
    profile: Profile,
    fromWidget: Boolean,
    widgetPinned: Boolean,
    refreshRepository: UsageRepository,
    onOpenWidgetSettings: (() -> Unit)?,
    onClose: () -> Unit,
    paceMode: MutableState<PaceText.Mode>,
    endMark: MutableState<UsageEndMark>,
    density: MutableState<Density>,
    chartSize: MutableState<ChartSize>,
    addSeenProfilesTick: MutableIntState,
    refreshClicks: MutableIntState,
    chartOrientation: MutableState<ChartOrientation>,
    use24h: MutableState<Boolean>,
    pinNow: MutableState<Boolean>,
    showBars: MutableState<Boolean>,
    showPeak: MutableState<Boolean>,
) {
    MaterialTheme(colorScheme = scheme) {
        // Surface stacks its children, so the layout sheet and share preview below are drawn over
        // the Scaffold.
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    appBodyTopBar(
                        context, cache, screen, configured, ready, readOnly, refreshing,
                        selectedQueryKey, profiles, scope, repository, multiProfile, allSelected,
                        showLayoutSheet, selectedProfile, searchText, labelText, bitmap
                    )
                },
            ) { padding ->
                appBodyScaffoldContent(
                    repository, multiProfile, profile, screen, fromWidget, context, widgetPinned,
                    refreshRepository, onOpenWidgetSettings, onClose, searchText, paceMode, labelText,
                    endMark, density, chartSize, addSeenProfilesTick, refreshClicks, selectedProfile,
                    allSelected, chartOrientation, use24h, pinNow, showBars, showPeak, padding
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
                    profiles,
                    { writeCounter(addSeenProfilesTick, readCounter(addSeenProfilesTick) + 1) },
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
                    { appBodyShareAction(context, previewBitmap, bitmap) }
                }
                // No keys are needed, because the lambda only writes the state holder. Setting the
                // bitmap to null hides the preview on the next recomposition.
                val dismissPreview = remember { { writeBitmap(bitmap, null); Unit } }
                SharePreview(
                    previewBitmap,
                    sharePreview,
                    dismissPreview,
                )
            }
        }
    }
}

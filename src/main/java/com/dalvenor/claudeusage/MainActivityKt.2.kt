package com.dalvenor.claudeusage

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvenor.claudeusage.data.SyntheticSeries
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.notify.Surfaces
import kotlinx.coroutines.CoroutineScope

// Top of the app body: a banner while synthetic data is on, then the top app bar with
// back navigation, the history and settings buttons and the overflow menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppBodyTopBar(
    context: Context,
    cache: UsageCache,
    screenState: MutableState<Screen>,
    syntheticModeState: State<SyntheticSeries.Mode>,
    showDetails: Boolean,
    menuEnabled: Boolean,
    debugMenuEnabled: Boolean,
    menuOpen: MutableState<Boolean>,
    menuSet: Set<*>,
    scope: CoroutineScope,
    repository: UsageRepository,
    extraFlag: Boolean,
    extraState1: MutableState<*>,
    extraState2: MutableState<*>,
    extraState3: MutableState<*>,
    extraState4: MutableState<*>,
    extraState5: MutableState<*>,
    extraState6: MutableState<*>,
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
            title = { AppBarTitle(showDetails, screenState) },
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
                    if (menuEnabled || debugMenuEnabled) {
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
                                    menuSet, scope, context, repository, cache, showDetails, extraFlag,
                                    extraState1, menuOpen, extraState2, extraState3, extraState4,
                                    extraState5, extraState6,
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

package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * The profile switcher strip as a subcomposing tab row: measures the labels first, then uses a
 * fixed row when their max intrinsic widths fit the available width and a scrollable row
 * otherwise. The fit decision itself is made by [TabStripFit].
 *
 * Only the row that is actually used gets composed and measured.
 */
@Composable
fun ProfileTabStrip(
    selected: Int,
    contentColor: Color,
    indicator: @Composable (tabPositions: List<TabPosition>) -> Unit,
    labels: List<@Composable () -> Unit>,
    tabs: @Composable () -> Unit,
) {
    // MaterialTheme.typography is a composable read, so it is taken here; the measure block below
    // cannot read it.
    val titleSmall = MaterialTheme.typography.titleSmall
    SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
        // Each label at its natural (unconstrained) width, in the title style the tabs use.
        val widths = subcompose("labels") {
            // Labels are only measured, never placed. Each Box gives one measurable per label, so
            // widths line up index for index with labels.
            labels.forEach { label ->
                Box {
                    ProvideTextStyle(titleSmall) { label() }
                }
            }
        }.map { it.maxIntrinsicWidth(Constraints.Infinity) }

        val tabPadding = TabStripFit.TAB_PADDING_DP.dp.roundToPx()
        val scroll = TabStripFit.scrolls(widths, constraints.maxWidth, tabPadding)

        // Each mode gets its own slot id, so a mode switch composes a fresh row instead of reusing
        // the other row's slot.
        val measured = subcompose(if (scroll) "scrolling" else "fixed") {
            if (scroll) {
                ScrollableTabRow(
                    selectedTabIndex = selected,
                    contentColor = contentColor,
                    edgePadding = 0.dp,
                    indicator = indicator,
                    tabs = tabs,
                )
            } else {
                TabRow(
                    selectedTabIndex = selected,
                    contentColor = contentColor,
                    indicator = indicator,
                    tabs = tabs,
                )
            }
        }.map { it.measure(constraints.copy(minHeight = 0)) }

        // The strip always takes the full max width, as fillMaxWidth asks, whichever row is used.
        val width = constraints.maxWidth
        // Rows are measured with minHeight 0, so this is the row's own height; an empty list gives
        // 0.
        val height = measured.maxOfOrNull { it.height } ?: 0
        layout(width, height) {
            measured.forEach { it.place(0, 0) }
        }
    }
}

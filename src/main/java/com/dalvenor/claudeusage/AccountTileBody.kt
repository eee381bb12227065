package com.dalvenor.claudeusage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.dalvenor.claudeusage.data.Projection
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.GrammarRing
import com.dalvenor.claudeusage.ui.PaceText

/**
 * The column content of the account tile, capturing its values and passing them on to the
 * tile's content.
 */
fun accountTileBody(
    compact: Boolean,
    data: UsageData,
    dark: Boolean,
    session: UsageWindow,
    weekly: UsageWindow,
    proj: Projection.Estimate,
    wallUri: String,
    pins: List<*>,
    accent: String,
    glanceOn: Boolean,
    toggleState: MutableState<*>,
    onChange: Function1<*, *>,
    weekSpark: List<*>,
    mode: PaceText.Mode,
    showOverPace: Boolean,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    index: Int,
    monthBudgetGoal: Double?,
    remindAlertedAt: Long,
    remindLabel: String,
    ringState: GrammarRing.State,
    vsTone: PaceText.VsTone,
    glassSurface: Boolean,
    tint: Color?,
    use24h: Boolean,
    count: Int,
    flipState: MutableState<*>,
    history: List<*>,
): @Composable ColumnScope.() -> Unit = {
    accountTileContent(
        compact, data, dark, session, weekly, proj, wallUri, pins, accent, glanceOn,
        toggleState, onChange, weekSpark, mode, showOverPace, chartSize,
        chartOrientation, index, monthBudgetGoal, remindAlertedAt, remindLabel,
        ringState, vsTone, glassSurface, tint, use24h, count, flipState, history,
    )
}

package com.dalvenor.claudeusage

import androidx.compose.ui.unit.dp

/**
 * Pure logic and paddings behind the adaptive tab header.
 */
object SettingsTabs {
    /**
     * True when every title width plus [padding] fits within [share].
     */
    fun fit(titleWidths: List<Float>, share: Float, padding: Float): Boolean =
        titleWidths.all { it + padding <= share }

    /**
     * These are dp, but fit compares raw floats, so all its arguments must share one unit.
     */
    val FIXED_PADDING = 10.dp
    val SCROLL_PADDING = 16.dp
}

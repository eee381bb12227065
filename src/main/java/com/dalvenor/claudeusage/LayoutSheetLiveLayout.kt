/*
 * Returns the layout state's value at each call, so every reader sees the latest layout.
 */
package com.dalvenor.claudeusage

import androidx.compose.runtime.State
import com.dalvenor.claudeusage.data.CardLayout

internal class LayoutSheetLiveLayout(private val liveLayout: State<CardLayout>) : () -> CardLayout {
    override fun invoke(): CardLayout = liveLayout.value
}

package com.dalvenor.claudeusage

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.Provider

/**
 * Provider glyph group shown before the app title text.
 * The width decides whether the group fits the available slot.
 */
object AppTitleMarks {

    /**
     * Three marks take 3 × 20 + 2 × 4 + 8 = 76dp, so 100dp of text needs 176dp.
     */
    val MARK: Dp = 20.dp
    val GAP: Dp = 4.dp
    val TEXT_GAP: Dp = 8.dp
    val TILE: Dp = 24.dp

    val providers = listOf(Provider.CLAUDE, Provider.CHATGPT, Provider.ANTIGRAVITY)

    fun width(textWidth: Dp): Dp =
        MARK * providers.size + GAP * (providers.size - 1) + TEXT_GAP + textWidth

    fun fits(slot: Dp, textWidth: Dp): Boolean = slot >= width(textWidth)
}

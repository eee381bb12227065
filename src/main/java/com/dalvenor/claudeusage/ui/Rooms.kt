package com.dalvenor.claudeusage.ui

import com.dalvenor.claudeusage.data.Provider

/** A provider's dashboard and history surfaces (ARGB) and whether its headline is set in serif. */
data class Room(
    val surfaceDark: Long,
    val surfaceLight: Long,
    val cardDark: Long,
    val cardLight: Long,
    val serifHeadline: Boolean,
)

/** Each provider's room. */
object Rooms {
    fun forProvider(provider: Provider): Room = when (provider) {
        Provider.CLAUDE -> Room(0xFF1F1E1C, 0xFFF5EFE8, 0xFF2A2825, 0xFFEDE5DA, true)
        Provider.CHATGPT -> Room(0xFF171717, 0xFFFFFFFF, 0xFF222222, 0xFFF3F3F3, false)
        Provider.ANTIGRAVITY -> Room(0xFF131314, 0xFFF8FAFD, 0xFF1E1F20, 0xFFEEF2F8, false)
    }
}

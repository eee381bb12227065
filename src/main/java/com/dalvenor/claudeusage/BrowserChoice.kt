package com.dalvenor.claudeusage

import androidx.compose.ui.graphics.ImageBitmap

/** A browser the user can pick: its label, package and optional icon. */
internal data class BrowserChoice(
    val label: String,
    val packageName: String,
    val icon: ImageBitmap?,
)

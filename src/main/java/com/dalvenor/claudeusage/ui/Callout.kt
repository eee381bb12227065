package com.dalvenor.claudeusage.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult

/** Measured geometry of a chart callout: its pill, head and body text, padding, anchor point and crosshair. */
private class Callout(
    val pill: Rect,
    val head: TextLayoutResult,
    val body: TextLayoutResult,
    val padH: Float,
    val padV: Float,
    val point: Offset,
    val cross: Pair<Offset, Offset>,
)

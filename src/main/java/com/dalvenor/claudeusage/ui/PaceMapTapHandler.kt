package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Tap handler for the pace map: each tap is resolved against the scene's targets
 * and the result is passed to the current tap callback.
 */
internal fun paceMapTapHandler(
  scene: PaceMapScene,
  d: Float,
  currentTap: State<(String) -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler { detectTapGestures { offset ->
  PaceMapRules.hit(scene.targets, offset.x, offset.y, d)?.let { currentTap.value(it) }
} }

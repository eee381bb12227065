/*
 * Turns a long press followed by a drag into sample selection on the sparkline. When the press
 * fires, it sets the shared longPressFired flag, plays haptic feedback and selects the sample
 * hit-tested under the finger, then keeps updating the selection as the finger moves.
 * awaitTapSelection reads that flag and returns without changing the selection.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class UsageSparklineTouchDragHandler(
    private val longPressFired: MutableState<Boolean>,
    private val haptics: HapticFeedback,
    private val hitTest: (Offset) -> Pair<Long, Double>?,
    private val selectedAt: MutableState<Long?>,
) : PointerInputEventHandler {
    // Long-press-then-drag selects the sample under the finger.
    override suspend fun PointerInputScope.invoke() {
        // When hitTest finds no sample at a position, the current selection is left as it is
        // rather than cleared.
        detectDragGesturesAfterLongPress(
            onDragStart = { at ->
                longPressFired.value = true
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                hitTest(at)?.let { selectedAt.value = it.first }
            },
            onDrag = { change, _ ->
                hitTest(change.position)?.let { selectedAt.value = it.first }
                // Consume the change so the drag doesn't bubble up to surrounding scrollers.
                change.consume()
            },
        )
    }
}

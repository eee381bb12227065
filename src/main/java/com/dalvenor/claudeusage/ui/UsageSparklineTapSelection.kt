package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Tap-select sibling of the long-press-drag detector: a tap selects the sample under the
// finger, or clears the selection when it hits the selected sample or no sample. The pointer
// is not consumed, so a short swipe still reaches surrounding scrollers.
internal suspend fun AwaitPointerEventScope.awaitTapSelection(
    longPressFired: MutableState<Boolean>,
    hitTest: (Offset) -> Pair<Long, Double>?,
    selectedAt: MutableState<Long?>,
) {
    // Also sees presses already consumed by other handlers, so the reset below happens for every
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    longPressFired.value = false
    // A cancelled gesture leaves the selection unchanged.
    val up = waitForUpOrCancellation() ?: return
    if (longPressFired.value) return
    // Movement beyond touch slop counts as a swipe, not a tap.
    if ((up.position - down.position).getDistance() > viewConfiguration.touchSlop) return
    selectedAt.value = hitTest(up.position)?.first?.takeIf { it != selectedAt.value }
}

/*
 * Turns each drag delta into a ReorderDragState.dragBy call with the row height and a moveToOffset
 * callback, which reorders this profile in the repository registry by key.
 */
package com.dalvenor.claudeusage

import androidx.compose.runtime.State

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.ReorderDragState

internal fun dragByAction(
    dragState: ReorderDragState,
    rowHeightPx: Float,
    repo: UsageRepository,
    profile: Profile,
    onMoved: () -> Unit,
    liveProfiles: State<List<Profile>>,
): (Float) -> Unit = { delta ->
    dragState.dragBy(delta, rowHeightPx, moveToOffset(repo, profile, onMoved, liveProfiles))
}

package com.dalvenor.claudeusage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.ReorderDragState

/**
 * The per-row content of the reorder sheet's account list. Arrow moves are enabled by the profile's position in
 * [profiles]; drag gestures go through [ReorderDragState].
 */
internal class ReorderAccountsItem(
    private val items: List<Profile>,
    private val profiles: List<Profile>,
    private val repo: UsageRepository,
    private val dark: Boolean,
    private val labels: Map<Profile, String>,
    private val dragState: ReorderDragState,
    private val onMoved: () -> Unit,
    private val rowHeightPx: Float,
    private val liveProfiles: State<List<Profile>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        // Looked up by key in profiles rather than taken from index, because the arrows follow
        // profiles' order. A profile missing from profiles gives -1, which disables both arrows:
        // -1 fails both orderIndex > 0 and 0 until lastIndex.
        val orderIndex = profiles.indexOfFirst { it.key == profile.key }
        val hasCreds = repo.hasCredentials(profile)
        val plan = repo.plan(profile)
        val tier = repo.tier(profile)
        val dot = Palette.color(Palette.accentName(repo.cacheSettings(), profile), dark)
        ReorderRow(
            profile = profile,
            label = labels[profile] ?: profile.label,
            hasCreds = hasCreds,
            plan = plan,
            tier = tier,
            dot = dot,
            dragging = dragState.isDragging(profile.key),
            dragOffset = dragState.offsetFor(profile.key),
            canMoveUp = orderIndex > 0,
            canMoveDown = orderIndex in 0 until profiles.lastIndex,
            onMoveUp = moveUpAction(repo, profile, orderIndex, onMoved),
            onMoveDown = moveDownAction(repo, profile, orderIndex, onMoved),
            onDragStart = dragStartAction(dragState, profile),
            onDrag = dragByAction(dragState, rowHeightPx, repo, profile, onMoved, liveProfiles),
            onDragEnd = dragEndAction(dragState),
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}

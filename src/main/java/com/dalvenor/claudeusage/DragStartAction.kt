package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.ui.ReorderDragState

/** Starts dragging [profile]'s row. */
internal fun dragStartAction(dragState: ReorderDragState, profile: Profile): () -> Unit = { dragState.start(profile.key) }

/*
 * Removes a profile, then updates the Compose state and the surfaces, in that order, so the UI
 * only changes after the repository call returns.
 */
package com.dalvenor.claudeusage

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.notify.Surfaces

/**
 * Removes [profile], clears the pending removal, bumps the name tick and refreshes the surfaces.
 */
suspend fun removeProfileAndRefresh(
    repo: UsageRepository,
    profile: Profile,
    context: Context,
    cacheSettings: UsageCache,
    removing: MutableState<Profile?>,
    namesTick: MutableIntState,
) {
    // If this throws, removing stays set and none of the later steps run.
    repo.removeProfile(profile)
    // Clearing removing ends the pending removal, and bumping namesTick gives Compose readers of
    // that counter a new value.
    removing.value = null; namesTick.intValue++
    Surfaces.refresh(context, cacheSettings)
}

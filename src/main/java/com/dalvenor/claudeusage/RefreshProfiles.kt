package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableState

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/**
 * Refreshes every profile in turn, with [refreshing] set while it runs.
 */
suspend fun refreshProfiles(
    profiles: List<Profile>,
    repo: UsageRepository,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    // Profiles refresh one after another; if one throws, the rest are skipped and refreshing stays
    // true.
    profiles.forEach { repo.refreshNow(it, allowRetry = true) }
    refreshing.value = false
}

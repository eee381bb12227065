/*
 * Runs a refresh of one profile while raising the refreshing flag, keeps any result message other
 * than "OK", then reloads the snapshot.
 */
package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableState

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.Snapshot
import com.dalvenor.claudeusage.data.UsageRepository

/**
 * Refreshes [profile] now and reports the outcome.
 */
suspend fun profileScreenRefresh(
    repo: UsageRepository,
    profile: Profile,
    refreshing: MutableState<Boolean>,
    message: MutableState<String?>,
    snapshot: MutableState<Snapshot?>
) {
    refreshing.value = true
    message.value = null
    val r = repo.refreshNow(profile, true)
    // An "OK" result leaves the message empty; any other text is shown as it is.
    message.value = if (r.message != "OK") r.message else null
    refreshing.value = false
    snapshot.value = repo.snapshot(profile)
}

package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/**
 * Re-checks the token with an immediate usage refresh, reports the outcome and bumps the state
 * key so the card re-reads its state.
 */
suspend fun tokenCardRefresh(
    repo: UsageRepository,
    profile: Profile,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    stateVersion: MutableIntState,
) {
    // Clears the old message first so a stale outcome isn't shown while the check runs.
    busy.value = true; message.value = null
    val result = repo.refreshNow(profile, true)
    // Only the exact "OK" result is reworded; any other message is shown as returned.
    message.value = if (result.message == "OK") "Token checked — working." else result.message
    busy.value = false
    // Bumped last, after busy is cleared, so the re-read sees the finished state.
    stateVersion.intValue = stateVersion.intValue + 1
}

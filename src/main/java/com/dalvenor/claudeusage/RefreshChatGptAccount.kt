/*
 * Runs a forced refresh of a ChatGPT profile through the repository and reports it through Compose
 * state: the busy flag is set around the call, then the tick is bumped and the caller notified.
 */
package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/** Test/refresh a ChatGPT profile. */
internal suspend fun refreshChatGptAccount(
    repo: UsageRepository,
    profile: Profile,
    chatGptBusy: MutableState<Boolean>,
    chatGptMessage: MutableState<String>,
    onStateChanged: () -> Unit,
    chatGptTick: MutableIntState,
) {
    chatGptBusy.value = true
    val result = repo.refreshNow(profile, true)
    // Only an exact "OK" is reworded, and any other message is shown as returned.
    chatGptMessage.value = if (result.message == "OK") "Checked — working." else result.message
    chatGptBusy.value = false
    // Bump the local tick and notify the caller.
    chatGptTick.intValue++
    onStateChanged()
}

/*
 * Runs a forced refresh of a Gemini profile through the repository and reports it through Compose
 * state: the busy flag is set around the call, then the tick is bumped and the caller notified.
 */
package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/** Test/refresh a Gemini profile. */
internal suspend fun refreshGeminiAccount(
    repo: UsageRepository,
    profile: Profile,
    geminiBusy: MutableState<Boolean>,
    geminiMessage: MutableState<String>,
    onStateChanged: () -> Unit,
    geminiTick: MutableIntState,
) {
    geminiBusy.value = true
    val result = repo.refreshNow(profile, true)
    // Only an exact "OK" is reworded, and any other message is shown as returned.
    geminiMessage.value = if (result.message == "OK") "Checked — working." else result.message
    geminiBusy.value = false
    // Bump the local tick and notify the caller.
    geminiTick.intValue++
    onStateChanged()
}

package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableState
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/** Starts sign-in automatically when requested, no token is stored and no code is awaited yet. */
suspend fun tokenCardAutoSignIn(
    autoStartSignIn: Boolean,
    hasToken: Boolean,
    awaitingCode: MutableState<Boolean>,
    repo: UsageRepository,
    profile: Profile,
    openWithPicker: (String) -> Unit,
    message: MutableState<String?>,
    codeInput: MutableState<String?>,
    authUrl: MutableState<String?>,
) {
    // Skips when not requested, when a token exists, or when a code is already pending, so an
    // active sign-in isn't restarted.
    if (!autoStartSignIn || hasToken || awaitingCode.value) return
    tokenCardBeginSignIn(
        repo, profile, openWithPicker, message, codeInput, awaitingCode, authUrl,
    )
}

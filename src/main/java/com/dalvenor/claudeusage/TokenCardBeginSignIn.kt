package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableState
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/**
 * Starts the browser sign-in for the token card: keeps the sign-in page in [authUrl], clears the old
 * message and code, shows the paste-code field and opens the page with the browser choice.
 */
suspend fun tokenCardBeginSignIn(
    repo: UsageRepository,
    profile: Profile,
    openWithPicker: (String) -> Unit,
    message: MutableState<String?>,
    codeInput: MutableState<String?>,
    awaitingCode: MutableState<Boolean>,
    authUrl: MutableState<String?>,
) {
    val url = repo.beginSignIn(profile)
    authUrl.value = url
    message.value = null
    codeInput.value = ""
    // Set before the page opens, so the paste field is there when the user comes back.
    awaitingCode.value = true
    openWithPicker(url)
}

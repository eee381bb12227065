package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.data.Provider

/**
 * In-app Gemini sign-in: all strings and the small pure rules behind them.
 */
internal object GeminiSignIn {

    /** Subtitle of the sign-in row. */
    const val ROW_SUBTITLE = "Signs in with Google in your browser, then paste the code back."

    // ── The paste sheet ───────────────────────────────────────────────────────
    const val PASTE_TITLE = "Finish signing in"
    const val PASTE_BODY = "Sign in on the page that opened, then copy the code it shows and paste it here."
    /**
     * This promises that both the bare code and the whole page address are accepted, so the paste
     * handling must keep accepting both.
     */
    const val PASTE_HELPER = "The code starts with 4/. You can also paste the whole address from the page."
    const val START_AGAIN = "Start again"

    // ── The not-signed-in sheet ───────────────────────────────────────────────
    const val NOT_SIGNED_IN_BUTTON = "Sign in with Google"
    /**
     * The escapes are a typographic apostrophe and an em dash.
     */
    const val NOT_SIGNED_IN_HELP = "Opens Google\u2019s sign-in in your browser \u2014 no computer needed."

    // ── The paste-code field ──────────────────────────────────────────────────
    const val PASTE_LABEL = "Paste the code from the sign-in page"

    /** Confirmation line after a successful sign-in for the account [label]. */
    fun successLine(label: String): String = "$label signed in — usage fetched, polling started."

    /** An Add row shows only when there is a secret available for it. */
    fun addRowVisible(secretAvailable: Boolean): Boolean = secretAvailable

    /** The Add rows, in display order. */
    fun addRowProviders(secretAvailable: Boolean): List<Provider> =
        if (addRowVisible(secretAvailable)) listOf(Provider.CLAUDE, Provider.CHATGPT, Provider.ANTIGRAVITY)
        else listOf(Provider.CLAUDE, Provider.CHATGPT)

    /**
     * Continue is enabled only when not busy, no error is showing and the input is not blank.
     */
    fun continueEnabled(input: String, busy: Boolean, errorShowing: Boolean): Boolean =
        !busy && !errorShowing && input.isNotBlank()
}

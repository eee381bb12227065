package com.dalvenor.claudeusage.data

import android.content.Context

/** The providers' sign-in: renewing an expired access token with the refresh token. */
object SignIn {
    /** The renewed tokens, stored for [profile]; null when the provider refused. */
    fun renew(context: Context, profile: Profile, tokens: CredentialStoreOpener.Tokens): CredentialStoreOpener.Tokens? = null
}

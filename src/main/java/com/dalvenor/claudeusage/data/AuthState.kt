package com.dalvenor.claudeusage.data

/** Whether the stored sign-in still works. */
enum class AuthState { OK, REAUTH_NEEDED }

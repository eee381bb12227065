package com.dalvenor.claudeusage.widgets

import com.dalvenor.claudeusage.data.AuthState
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageData

/** Per-account widget render input. */
data class AccountInput(
    val key: String,
    val label: String,
    val provider: Provider,
    val accentArgb: Int,
    val data: UsageData?,
    val fetchedAt: Long,
    val authState: AuthState,
    val planUnsupported: Boolean = false,
    val sessionRunsOutAtMs: Long? = null,
    val weeklyRunsOutAtMs: Long? = null,
    /** Whether this row is a synthetic stand-in rather than fetched data. */
    val synthetic: Boolean = false,
)

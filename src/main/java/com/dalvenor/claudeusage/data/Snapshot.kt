package com.dalvenor.claudeusage.data

import com.dalvenor.claudeusage.data.source.Sources

data class Snapshot(
    val rawJson: String?,
    val fetchedAt: Long,
    val lastStatus: String,
    val lastAttemptAt: Long,
    val authState: AuthState,
    val lastStatusKind: String = ErrorKind.INTERNAL.key,
    val provider: Provider = Provider.CLAUDE,
    // When set, [data] is [syntheticData] rather than a parse of [rawJson].
    val synthetic: Boolean = false,
    val syntheticData: UsageData? = null,
) {
    // Parsed once per Snapshot, routed by [provider]. A source that doesn't
    // implement parsing yields null.
    val data: UsageData? by lazy {
        if (synthetic) syntheticData else rawJson?.let {
            try {
                // A fetch time of zero or less is not passed on, so the source's one-argument
                // parse is used.
                if (fetchedAt > 0L) Sources.of(provider).parseUsage(it, fetchedAt)
                else Sources.of(provider).parseUsage(it)
            } catch (_: NotImplementedError) {
                null
            }
        }
    }
}

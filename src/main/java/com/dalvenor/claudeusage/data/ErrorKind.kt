/*
 * Names the kinds of fetch failure, each with the key it is stored under and a one-line title
 * built from the provider's display name.
 */
package com.dalvenor.claudeusage.data

/** What went wrong with the last fetch; stored in [Snapshot.lastStatusKind] as [key]. */
enum class ErrorKind(val key: String) {
    AUTH("auth"),
    INVALID_RESPONSE("invalid"),
    NETWORK("network"),
    SERVER("server"),
    PLAN("plan"),
    INTERNAL("internal"),
    ;

    fun title(provider: Provider): String = when (this) {
        AUTH -> "${provider.displayName} sign-in expired"
        INVALID_RESPONSE -> "${provider.displayName} sent an answer the app can't read"
        NETWORK -> "Couldn't reach ${provider.displayName}"
        SERVER -> "${provider.displayName} is having trouble"
        PLAN -> "This ${provider.displayName} plan has no usage limits to show"
        INTERNAL -> "Something went wrong reading ${provider.displayName}"
    }

    companion object {
        /**
         * An unknown or null key reads as INTERNAL, so a stored key with no matching entry still
         * yields a title.
         */
        fun fromKey(key: String?): ErrorKind = entries.firstOrNull { it.key == key } ?: INTERNAL
    }
}

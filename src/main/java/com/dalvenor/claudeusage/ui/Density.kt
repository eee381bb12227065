package com.dalvenor.claudeusage.ui

/** Display density. Unknown keys fall back to [DEFAULT]. */
enum class Density(val key: String) {
    COMFORTABLE("comfortable"),
    COMPACT("compact");

    companion object {
        val DEFAULT = COMFORTABLE
        /**
         * Null or unrecognised keys give COMFORTABLE instead of throwing.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}

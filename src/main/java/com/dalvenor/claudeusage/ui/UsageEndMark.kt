package com.dalvenor.claudeusage.ui

/** How the end of a usage bar or ring arc is marked. Unknown keys fall back to [DEFAULT]. */
enum class UsageEndMark(val key: String) {
    ROUND("round"),
    LINE("line"),
    PACE("pace");

    companion object {
        val DEFAULT = ROUND
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}

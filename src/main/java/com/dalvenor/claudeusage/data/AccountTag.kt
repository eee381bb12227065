package com.dalvenor.claudeusage.data

/** A user's tag on an account, used by the summary filter. */
enum class AccountTag(val key: String, val label: String) {
    PERSONAL("personal", "Personal"),
    WORK("work", "Work"),
    ;

    companion object {
        fun fromKey(key: String?): AccountTag = entries.firstOrNull { it.key == key } ?: PERSONAL
    }
}

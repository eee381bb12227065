package com.dalvenor.claudeusage.data

/**
 * Which window leads a surface (notification, new widget, card order). A user
 * choice, not a derived property.
 *
 * - [WEEKLY]: weekly always leads. Independent of the 5h binding, so nothing
 *   that affects the weekly window moves when the binding changes.
 * - [FIVE_HOUR]: session always leads.
 * - [AUTO]: follows the session binding passed to [HeadlineRule.lead]; can
 *   flip when the window rolls, hence opt-in rather than default.
 *
 * Default [WEEKLY]; unknown or missing keys fall back to it.
 */
enum class Headline(val key: String) {
    WEEKLY("weekly"),
    FIVE_HOUR("fiveHour"),
    AUTO("auto"),
    ;

    companion object {
        val DEFAULT = WEEKLY
        /**
         * Null, empty or unrecognised keys resolve to DEFAULT rather than throwing. Renaming a key
         * string therefore makes any value stored under the old key read back as WEEKLY.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}

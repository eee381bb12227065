package com.dalvenor.claudeusage.ui

/** How a window's history chart is laid out inside its card. Unknown keys fall back to [DEFAULT]. */
enum class ChartOrientation(val key: String) {
    ACROSS("across"),
    DOWN("down");

    companion object {
        val DEFAULT = ACROSS
        /**
         * A null or unrecognised key yields ACROSS instead of throwing.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}

package com.dalvenor.claudeusage.ui

/** Height of each window's history chart; `heightDp` is null when no fixed height is set, and
 *  `linesOnly` draws just the lines. Unknown keys fall back to [DEFAULT]. */
enum class ChartSize(val key: String, val heightDp: Int?, val linesOnly: Boolean) {
    SMALL("small", 72, linesOnly = true),
    MEDIUM("medium", 120, linesOnly = false),
    LARGE("large", null, linesOnly = false);

    companion object {
        val DEFAULT = MEDIUM
        /**
         * Null or unknown keys give MEDIUM at 120 dp; only SMALL draws lines only.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}

package com.dalvenor.claudeusage.data

/** Which status-item look, identified by [key]. */
enum class StatusIconChoice(val key: String) {
    /**
     * fromKey matches these keys, so a renamed key makes stored values fall back to RING.
     */
    RING("ring"),
    WEEKLY_BAR("weeklyBar");

    companion object {
        val DEFAULT = RING

        /** Unknown or absent reads as [DEFAULT], not null. */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}

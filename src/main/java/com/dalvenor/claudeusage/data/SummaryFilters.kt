package com.dalvenor.claudeusage.data

object SummaryFilters {

    const val NOTE_MS = 3_000L

    fun enabled(filter: SummaryFilter, tags: List<AccountTag>): Boolean =
        filter.tag == null || tags.any { it == filter.tag }

    /**
     * The filter in force for [tags]: ALL when the control is hidden, the stored
     * key is unknown, or no account carries the stored filter's tag.
     */
    fun inForce(stored: String?, tags: List<AccountTag>): SummaryFilter {
        // With fewer than two accounts the stored choice is ignored.
        if (!controlShown(tags.size)) return SummaryFilter.ALL
        val requested = SummaryFilter.parse(stored) ?: return SummaryFilter.ALL
        return if (enabled(requested, tags)) requested else SummaryFilter.ALL
    }

    /**
     * What the stored preference should be after the accounts changed: the ALL key
     * when the stored filter is no longer in force, otherwise the stored value.
     */
    fun settled(stored: String?, tags: List<AccountTag>): String? {
        // An unset preference stays unset rather than becoming the ALL key.
        if (stored == null) return null
        // While the control is hidden, the stored value is kept, so it applies again once a second
        // account appears.
        if (!controlShown(tags.size)) return stored
        // For example, a stored "work" with only personal accounts settles to "all".
        return if (inForce(stored, tags).key == stored) stored else SummaryFilter.ALL.key
    }

    fun description(label: String, count: Int): String = when (count) {
        // With zero accounts only the label is shown, never "0 accounts".
        0 -> label
        1 -> "$label, 1 account"
        else -> "$label, $count accounts"
    }

    /** The line shown when a disabled filter is tapped. */
    fun disabledNote(filter: SummaryFilter): String =
        "No ${filter.label} accounts yet. Tag one in Settings."

    /** The filter control only appears with at least two accounts. */
    fun controlShown(accountCount: Int): Boolean =
        accountCount >= 2
}

package com.dalvenor.claudeusage.data

/**
 * Which accounts the summaries aggregate over, by [tag]; ALL matches every account.
 */
enum class SummaryFilter(val key: String, val label: String, val tag: AccountTag?) {
    ALL("all", "All", null),
    PERSONAL("personal", "Personal", AccountTag.PERSONAL),
    WORK("work", "Work", AccountTag.WORK),
    ;

    /** The header copy for the snapshot card, e.g. "Work accounts". */
    val snapshotHeader: String get() = "$label accounts"

    /**
     * A null tag matches any tag. Any other filter needs an equal tag.
     */
    fun matches(tag: AccountTag): Boolean = this.tag == null || this.tag == tag

    companion object {
        /**
         * A null or unknown key gives null here rather than a default, so the caller chooses the
         * fallback.
         */
        fun parse(raw: String?): SummaryFilter? = entries.find { it.key == raw }
    }
}

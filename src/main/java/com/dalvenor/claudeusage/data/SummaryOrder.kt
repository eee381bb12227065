package com.dalvenor.claudeusage.data

/**
 * Which order the summary's cards are listed in, looked up by [key].
 */
enum class SummaryOrder(val key: String, val label: String, val header: String) {
    YOURS("yours", "Your order", "your order"),
    MOST_ROOM("room", "Most room first", "most room first"),
    RESETS_SOONEST("resets", "Resets soonest", "resets soonest"),
    MOST_USED("used", "Most used", "most used"),
    ;

    companion object {
        /**
         * A null or unknown key reads as YOURS, the same as DEFAULT.
         */
        fun fromKey(key: String?): SummaryOrder = entries.find { it.key == key } ?: YOURS
        val DEFAULT = YOURS
    }

}

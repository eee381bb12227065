package com.dalvenor.claudeusage.data

/** The dashboard's cards, in their default order. */
enum class CardId(val key: String) {
    SESSION("session"),
    WEEKLY("weekly"),
    MODELS("models"),
    CREDITS("credits"),
    ;

    companion object {
        fun fromKey(key: String?): CardId? = entries.firstOrNull { it.key == key }
    }
}

/** A profile's card arrangement: [order] top to bottom, the cards from [foldAt] on sit behind "More". */
data class CardLayout(val order: List<CardId>, val foldAt: Int) {
    companion object {
        val DEFAULT = CardLayout(CardId.entries, CardId.entries.size)
    }
}

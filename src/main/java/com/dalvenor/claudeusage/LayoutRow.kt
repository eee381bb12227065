package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.data.CardId

/**
 * A row of the settings layout list: either a card or the divider between cards.
 */
internal sealed interface LayoutRow {
    val key: String

    /** One card row, keyed by its card id. */
    data class Card(val id: CardId) : LayoutRow {
        override val key: String get() = id.key
    }

    /** The divider row, with a fixed key. */
    data object Divider : LayoutRow {
        /**
         * Must never equal a card key, or the divider row would collide with that card in keyed
         * lists.
         */
        override val key = "__divider__"
    }
}

package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.data.CardId

/** Result of drawing the cards: the main set and the folded ones. */
data class DrawnCards(val main: List<CardId>, val folded: List<CardId>)

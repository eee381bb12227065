package com.dalvenor.claudeusage.data

/**
 * The surfaces a [Headline] rule has to speak for, kept as data so the
 * notification, the widget and the card ordering cannot drift. Three
 * surfaces, three rules:
 *
 * - [NOTIFICATION]: all three headline values discriminate (see [Headline]).
 * - [NEW_WIDGET]: no session binding is consulted, so [Headline.AUTO] here
 *   means "lead weekly".
 * - [CARD_ORDER]: the weekly card stays on top unless the user chose
 *   five-hour.
 */
enum class HeadlineSurface { NOTIFICATION, NEW_WIDGET, CARD_ORDER }

package com.dalvenor.claudeusage.widgets

/** Size tiers of a widget layout; the small tier is split into narrow and wide. */
enum class Tier {
    /**
     * S_NARROW and S_WIDE are the two halves of the small tier.
     */
    S_NARROW,

    S_WIDE,

    T,

    W,
}

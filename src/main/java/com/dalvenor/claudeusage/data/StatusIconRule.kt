package com.dalvenor.claudeusage.data

object StatusIconRule {

    /** `hasSession` is whether there is a session window at all. With one and the RING choice,
     *  a spent week greys the ring and a full session crosses it; otherwise any full window
     *  shows the cross and the weekly bar is drawn. */
    fun glyph(choice: StatusIconChoice, hasSession: Boolean, sessionPct: Double?, weeklyPct: Double?): StatusGlyph =
        when {
            hasSession && choice == StatusIconChoice.RING -> when {
                // A spent week wins over a full session, so with both the ring is greyed, not
                // crossed.
                Pace.isSpent(weeklyPct) -> StatusGlyph.GREYED_RING
                sessionPct.full() -> StatusGlyph.CROSS
                else -> StatusGlyph.RING
            }
            // When hasSession is false, the session percent is ignored even if full.
            weeklyPct.full() || (hasSession && sessionPct.full()) -> StatusGlyph.CROSS
            else -> StatusGlyph.WEEKLY_BAR
        }

    // Truncated to an int, so only a reading of 100 or more counts as full.
    private fun Double?.full() = this?.toInt()?.let { it >= 100 } ?: false

}

package com.dalvenor.claudeusage.notify

/**
 * Layout maths for the shaded notification's usage rows: ring, gap, bar, and
 * the identity strip (mark, name, status word, dots) beside it. Text sizes
 * scale with the font scale up to caps. All the functions here are pure.
 */
object Duet {
    /** Width the content loses around the bar. */
    const val CHROME_DP = 136f

    /** Content width below which a dashed row gets the slot run. */
    const val NARROW_CONTENT_DP = 256f

    /** Width a phone's shade takes around the content. */
    const val PHONE_SHADE_CHROME_DP = 140f

    /** The narrowest the bar gets. */
    const val BAR_MIN_DP = 40f

    const val RING_DP = 36f

    /** The strip's 14dp mark column. */
    const val MARK_DP = 14f

    const val RING_GAP_DP = 6f
    const val COLUMN_GAP_DP = 8f
    const val FIGURE_SLOT_DP = 42f
    const val FIGURE_SP = 18f
    const val FIGURE_CAP_DP = 18f

    /** Space reserved after the status word. */
    const val WORD_GAP_DP = 6f

    const val WORD_SP = 11f
    const val WORD_CAP_DP = 12f

    /** Gap between the mark and the name. */
    const val MARK_GAP_DP = 4f

    const val DOT_DP = 11f
    const val NAME_SP = 12f
    /**
     * Names stop growing past a 1.125 font scale (12 × 1.125 = 13.5).
     */
    const val NAME_CAP_DP = 13.5f

    /** Name room the full word needs to leave for the name to keep it. */
    const val NAME_FLOOR_DP = 24f

    /** Name room below which the word gives way to the name. */
    const val NAME_FLOOR_BARE_DP = 32f

    /** Extra name room a dashed row gets on a narrow content width. */
    const val SLOT_RUN_DP = 50f

    /** A font-scaled size, capped. */
    fun cappedDp(sp: Float, fontScale: Float, capDp: Float): Float = minOf(sp * fontScale, capDp)

    /**
     * Example: 352dp content gives a 216dp bar; 160dp content would give 24dp, raised to 40dp.
     */
    fun barDp(contentDp: Float): Float = (contentDp - CHROME_DP).coerceAtLeast(BAR_MIN_DP)
    /**
     * Widths of 600dp and up get a fixed 352dp; a 360dp phone gets 220dp, and anything under 316dp
     * gets the 176dp floor.
     */
    fun contentDp(smallestScreenWidthDp: Int): Float =
        if (smallestScreenWidthDp >= 600) 352f
        else (smallestScreenWidthDp - PHONE_SHADE_CHROME_DP).coerceAtLeast(176f)

    /** The status word a row shows, in order of precedence; null when there is none. */
    enum class Word { SIGN_IN, NO_READING, STALE, OUT, HELD, NOT_STARTED }

    fun word(
        signIn: Boolean,
        noReading: Boolean,
        stale: Boolean,
        weekSpent: Boolean,
        held: Boolean,
        notStarted: Boolean,
    ): Word? = when {
        // The first true flag wins, so sign-in hides every other state.
        signIn -> Word.SIGN_IN
        noReading -> Word.NO_READING
        stale -> Word.STALE
        weekSpent -> Word.OUT
        held -> Word.HELD
        notStarted -> Word.NOT_STARTED
        else -> null
    }

    /** The word's full text (with the clock for OUT and HELD) and its short text. */
    fun wordText(word: Word, clock: String?): Pair<String, String> {
        val short = when (word) {
            Word.SIGN_IN -> "Sign in"
            Word.NO_READING -> "No reading"
            Word.STALE -> "Stale"
            Word.OUT -> "Out"
            Word.HELD -> "Held"
            Word.NOT_STARTED -> "Not started"
        }
        // Only OUT and HELD take the clock; for the others, full and short match.
        val full = if (clock != null && (word == Word.OUT || word == Word.HELD)) "$short · $clock" else short
        return full to short
    }

    /** The word's width plus the gap after it. */
    fun wordDp(word: String?, fontScale: Float): Float =
        if (word == null) 0f
        else TextFit.widthDp(TextFit.em(word), 1f, cappedDp(WORD_SP, fontScale, WORD_CAP_DP)) + WORD_GAP_DP

    /** The word's reserved width: 104% of its width. */
    fun wordPadDp(word: String?, fontScale: Float): Float =
        if (word == null) 0f else wordDp(word, fontScale) * 1.04f

    /** The name's room: the bar's width less the mark, its gap, the dots and the word. */
    fun nameRoomDp(barDp: Float, dots: Int, word: String?, fontScale: Float): Float =
        barDp - MARK_DP - MARK_GAP_DP - dots * DOT_DP - wordPadDp(word, fontScale)

    /** Whether the full word still leaves the name its floor. */
    fun keepsTail(barDp: Float, dots: Int, name: String, full: String, fontScale: Float): Boolean {
        val needed = TextFit.widthDp(TextFit.em(name, true), 1f, cappedDp(NAME_SP, fontScale, NAME_CAP_DP))
        return nameRoomDp(barDp, dots, full, fontScale) >= minOf(NAME_FLOOR_DP, needed)
    }

    /** Name room with extra bar width and extra dots. */
    private fun room(
        barDp: Float,
        dots: Int,
        fontScale: Float,
        name: String?,
        barExtraDp: Float,
        dotsExtra: Int = 0,
    ): Float = nameRoomDp(barDp + barExtraDp, dots + dotsExtra, name, fontScale)

    data class RowFit(
        val word: String?,        // null = no word shown
        val inSlot: Boolean,
        val staleDot: Boolean,    // STALE shown as a dot instead of the word
        val nameRoomDp: Float,
    )

    /**
     * How a row's word and name share the strip: the full word when it leaves
     * the name its floor, else the short one; when even that crowds the name
     * out, the word is dropped, and a STALE word may become a dot.
     */
    fun rowFit(
        contentDp: Float, barDp: Float, dots: Int, name: String,
        word: Word?, full: String?, short: String?,
        dash: Boolean, fontScale: Float, dotShown: Boolean = false,
    ): RowFit {
        if (word == null || full == null) {
            return RowFit(null, false, false, nameRoomDp(barDp, dots, null, fontScale))
        }
        // Without a short text the full one stands in, so a row that can't keep the full word goes
        // straight to the drop check.
        val short = short ?: full
        val nameWidth = TextFit.widthDp(TextFit.em(name, true), 1f, cappedDp(NAME_SP, fontScale, NAME_CAP_DP))
        // The full word needs only min(24dp, name width) of name room, a lower bar than the 32dp
        // floor used for dropping.
        val plan = if (keepsTail(barDp, dots, name, full, fontScale)) full else short
        // The 50dp slot run only applies to dashed rows under 256dp of content; a dropped word
        // gets none.
        val slot = dash && contentDp < NARROW_CONTENT_DP
        val slotRun = if (slot) SLOT_RUN_DP else 0f
        // A name narrower than 32dp needs only its own width.
        val floor = minOf(NAME_FLOOR_BARE_DP, nameWidth)
        // Only the short word is ever dropped, and a sign-in word never is. The slot run counts
        // here, so a narrow dashed row keeps its word longer.
        if (plan == short && word != Word.SIGN_IN &&
            room(barDp, dots, fontScale, plan, slotRun) < floor
        ) {
            // The word is dropped; a STALE row adds a dot when one isn't shown already and the name still fits.
            val extraDot = if (dotShown) 0 else 1
            val staleDot = word == Word.STALE &&
                room(barDp, dots, fontScale, null, 0f, extraDot) >= floor
            // Only a stale dot that is actually shown takes its width from the name; otherwise the
            // name gets the room with neither word nor extra dot.
            return RowFit(null, false, staleDot, room(barDp, dots, fontScale, null, 0f, if (staleDot) extraDot else 0))
        }
        return RowFit(plan, slot, false, room(barDp, dots, fontScale, plan, slotRun))
    }

    /** Which account the ring shows. */
    enum class Slot { FIRST, SECOND }

    /**
     * Any mode other than "second" or "higher" shows FIRST.
     */
    fun ringAccount(mode: String, firstPct: Double?, secondPct: Double?): Slot = when (mode) {
        "second" -> Slot.SECOND
        "higher" -> when {
            firstPct == null && secondPct == null -> Slot.FIRST
            firstPct == null -> Slot.SECOND
            secondPct == null -> Slot.FIRST
            // Equal percentages go to FIRST.
            secondPct > firstPct -> Slot.SECOND
            else -> Slot.FIRST
        }
        else -> Slot.FIRST
    }

    /** How many strips fit: one with a second account, else three. */
    fun maxStrips(hasSecond: Boolean): Int = if (hasSecond) 1 else 3
}

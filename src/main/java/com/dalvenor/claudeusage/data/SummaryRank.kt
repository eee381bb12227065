package com.dalvenor.claudeusage.data

/**
 * Pure ranking for the Summary tab. Given one snapshot per account, decides
 * where each account sits and in what order, with no Android dependency.
 *
 * Every spent/live decision here routes through [Pace.isSpent].
 */
object SummaryRank {

    /** One account's snapshot. */
    data class Entry(
        val key: String,
        /** Null ⇒ no reading; such accounts go to [Group.NO_READING]. */
        val usedPct: Double?,
        /** The account clock's elapsed %, or null when that clock is unknown. */
        val elapsedPct: Double?,
        /** Time to the account reset. Null ⇒ unknown. */
        val msUntilReset: Long?,
        /**
         * Whether the account is bound by its session. Live accounts with this
         * set are placed in [Group.HELD], behind the eligible ones.
         */
        val sessionBinding: Boolean,
        /** Time to the session reset, to order [Group.HELD] accounts among themselves. */
        val sessionMsUntilReset: Long?,
    )

    enum class Group {
        ELIGIBLE, HELD, SPENT, NO_READING
    }

    data class Ranked(val entry: Entry, val group: Group)

    /**
     * The default sequence, top to bottom.
     *
     * * [Group.ELIGIBLE] — live and not session-bound. Ordered by pace (lowest
     *   first), then by time to reset.
     * * [Group.HELD] — live but session-bound, ordered by time to the session
     *   reset.
     * * [Group.SPENT] — nothing to ration, so it drops toward the bottom. Sorted
     *   by time to reset: the closest to unlocking leads.
     * * [Group.NO_READING] — nothing to read, so it comes last.
     *
     * An unknown elapsed clock gives the highest possible pace, sinking the
     * account to the end of its group. Ranks by [Entry.usedPct].
     */
    fun rank(entries: List<Entry>): List<Ranked> {
        val measured = entries.filter { e -> e.usedPct != null }
        val spent = measured.filter { e -> Pace.isSpent(e.usedPct) }
        /**
         * List minus set keeps the measured order for the live entries.
         */
        val live = measured - spent.toSet()

        /**
         * The !! cannot fail, because only entries with a non-null usedPct reach live.
         */
        fun pace(e: Entry): Double =
            e.elapsedPct?.let { Pace.pace(e.usedPct!!, it) } ?: Double.MAX_VALUE

        val eligible = live
            .filter { e -> !e.sessionBinding }
            .sortedWith(compareBy({ e -> pace(e) }, { e -> e.msUntilReset ?: Long.MAX_VALUE }))
        val held = live
            .filter { e -> e.sessionBinding }
            .sortedBy { e -> e.sessionMsUntilReset ?: Long.MAX_VALUE }
        val spentRanked = spent
            .sortedBy { e -> e.msUntilReset ?: Long.MAX_VALUE }
        val noReading = entries.filter { e -> e.usedPct == null }

        return eligible.map { Ranked(it, Group.ELIGIBLE) } +
            held.map { Ranked(it, Group.HELD) } +
            spentRanked.map { Ranked(it, Group.SPENT) } +
            noReading.map { Ranked(it, Group.NO_READING) }
    }

    /**
     * The sequence the Summary tab actually shows.
     *
     * [SummaryOrder.MOST_ROOM] returns [rank]'s order exactly.
     *
     * Every other order sorts the whole list by its own key, while each entry
     * keeps the group [rank] gave it.
     */
    fun ordered(entries: List<Entry>, order: SummaryOrder): List<Ranked> {
        val ranked = rank(entries)
        if (order == SummaryOrder.MOST_ROOM) return ranked

        // Keyed by key, so entries sharing a key all take the group of the last one ranked. Every
        // entry is ranked exactly once, so getValue below always finds its key.
        val groupOf = ranked.associate { it.entry.key to it.group }
        val sorted = when (order) {
            // MOST_ROOM cannot reach here; it is listed only to keep the when exhaustive. YOURS
            // keeps the caller's order.
            SummaryOrder.MOST_ROOM, SummaryOrder.YOURS -> entries
            // Accounts with no reading sort last when descending, since negative infinity is below
            // every real percentage.
            SummaryOrder.MOST_USED -> entries.sortedByDescending { e -> e.usedPct ?: Double.NEGATIVE_INFINITY }
            SummaryOrder.RESETS_SOONEST -> entries.sortedBy { e -> e.msUntilReset ?: Long.MAX_VALUE }
        }
        return sorted.map { Ranked(it, groupOf.getValue(it.key)) }
    }

    /**
     * Whether the tab exists at all: only with at least two accounts.
     */
    fun tabShown(accountCount: Int): Boolean = accountCount >= 2

    /**
     * Whether the popup opens on Summary: only when the tab is shown and the
     * stored preference asks for it.
     */
    fun opensOnSummary(accountCount: Int, openOnSummary: Boolean): Boolean =
        tabShown(accountCount) && openOnSummary
}

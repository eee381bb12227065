/*
 * Checks how SummaryRank groups and orders summary entries: live readings first, then held, spent
 * and missing ones. Other orders must keep each entry's group.
 */
package com.dalvenor.claudeusage.data

import org.junit.Assert.assertEquals
import org.junit.Test

class SummaryRankTest {
    /**
     * The reset value is passed as both the fifth and the sixth argument, and elapsed defaults to
     * 50.
     */
    private fun entry(key: String, used: Double?, elapsed: Double? = 50.0, reset: Long? = 1000L, held: Boolean = false) =
        SummaryRank.Entry(key, used, elapsed, reset, held, reset)

    @Test
    fun ranksLiveBySlowestPaceThenHeldSpentAndNoReading() {
        val entries = listOf(
            entry("none", null),
            entry("spent", 99.6),
            entry("fast", 80.0),
            entry("held", 10.0, held = true),
            entry("slow", 10.0),
        )
        val ranked = SummaryRank.rank(entries)
        // slow and fast share 50 elapsed, so 10 used ranks before 80. 99.6 used counts as spent,
        // and a null reading counts as no reading.
        assertEquals(listOf("slow", "fast", "held", "spent", "none"), ranked.map { it.entry.key })
        assertEquals(
            listOf(SummaryRank.Group.ELIGIBLE, SummaryRank.Group.ELIGIBLE, SummaryRank.Group.HELD,
                SummaryRank.Group.SPENT, SummaryRank.Group.NO_READING),
            ranked.map { it.group })
    }

    @Test
    fun otherOrdersKeepEachEntrysGroup() {
        // b at 99.9 is spent, yet it leads MOST_USED, and with the earliest reset of 10 it leads
        // RESETS_SOONEST. c, with no reading or reset, comes last in both.
        val entries = listOf(entry("a", 20.0, reset = 50L), entry("b", 99.9, reset = 10L), entry("c", null, reset = null))
        val used = SummaryRank.ordered(entries, SummaryOrder.MOST_USED)
        assertEquals(listOf("b", "a", "c"), used.map { it.entry.key })
        assertEquals(SummaryRank.Group.SPENT, used[0].group)
        assertEquals(listOf("b", "a", "c"), SummaryRank.ordered(entries, SummaryOrder.RESETS_SOONEST).map { it.entry.key })
    }
}

/*
 * Verifies that registry, settings and per-account values written through one instance read back
 * through a new instance on the same context. It also checks that the sample mode keeps its data
 * in memory, apart from the real stores. The second test builds the sample at a fixed clock and
 * checks its seeded readings, plan and latest history time against it.
 */
package com.dalvenor.claudeusage.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvenor.claudeusage.ui.ChartSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class StoredStateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun settingsAndAccountValuesReadBackInANewInstance() {
        val registry = ProfileRegistry(context)
        // A fresh registry lists only the placeholder.
        assertEquals(listOf(ProfileRegistry.PLACEHOLDER), registry.all())
        val claude = registry.add(Provider.CLAUDE)
        val gpt = registry.add(Provider.CHATGPT, "Home")
        // Moving gpt to index 0 is persisted, and resolve(null) gives the first listed profile.
        registry.move(gpt.key, 0)
        assertEquals(listOf(gpt, claude), ProfileRegistry(context).all())
        assertEquals(gpt, ProfileRegistry(context).resolve(null))

        val cache = UsageCache(context)
        // The defaults are a MEDIUM chart with over-pace shown.
        assertEquals(ChartSize.MEDIUM, cache.chartSize())
        assertTrue(cache.showOverPace())
        cache.setChartSize(ChartSize.LARGE)
        cache.setShowOverPace(false)
        cache.setTag(claude, AccountTag.WORK)
        cache.setLayout(claude, CardLayout(listOf(CardId.WEEKLY, CardId.SESSION), 1))
        val again = UsageCache(context)
        assertEquals(ChartSize.LARGE, again.chartSize())
        assertFalse(again.showOverPace())
        assertEquals(AccountTag.WORK, again.tag(claude))
        assertEquals(SummaryFilter.WORK, again.also { it.setSummaryFilter(SummaryFilter.WORK) }.summaryFilter(listOf(claude, gpt)))
        // A stored layout of two cards reads back with the remaining cards appended after them,
        // and the second value stays 1.
        assertEquals(CardLayout(listOf(CardId.WEEKLY, CardId.SESSION, CardId.MODELS, CardId.CREDITS), 1), again.layout(claude))

        val data = UsageData(UsageWindow(40.0, Instant.ofEpochMilli(5_000), null), UsageWindow(10.0, null, null),
            listOf(ModelCap("Fable", UsageWindow(3.0, null))))
        HistoryStore(context).append(claude, data, 1_000L)
        // A point keeps the time, the session percent, the weekly percent and each model cap's
        // percent by name.
        assertEquals(listOf(HistoryStore.Point(1_000L, 40.0, 10.0, mapOf("Fable" to 3.0))), HistoryStore(context).points(claude))
    }

    @Test
    fun sampleSeedsTheInMemoryStores() {
        // A fixed clock lets the last history point's time be checked exactly.
        val repo = SampleMode.build(context, 1_000_000_000_000L)
        assertTrue(repo.isSample())
        val profiles = repo.configuredProfiles()
        assertEquals(listOf("s0", "s1", "s2"), profiles.map { it.key })
        val claude = repo.snapshot(profiles[0]).data!!
        assertEquals(46.0, claude.session!!.percent!!, 0.001)
        assertEquals(18.0, claude.weekly!!.percent!!, 0.001)
        assertEquals("Fable", claude.modelCaps.single().modelName)
        assertEquals(31, claude.credits!!.percentDisplay)
        assertEquals(26.0, repo.snapshot(profiles[1]).data!!.session!!.percent!!, 0.001)
        assertEquals(64.0, repo.snapshot(profiles[2]).data!!.weekly!!.percent!!, 0.001)
        assertEquals("Max", repo.plan(profiles[0]))
        assertEquals(1_000_000_000_000L, repo.history().points(profiles[0]).last().atMs)
        // Nothing of the sample reaches the real stores.
        assertEquals(listOf(ProfileRegistry.PLACEHOLDER), ProfileRegistry(context).all())
    }
}

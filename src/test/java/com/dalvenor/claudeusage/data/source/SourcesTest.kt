/*
 * Feeds each provider's usage format through Sources.of(provider).parseUsage with a fixed fetch
 * time and compares the UsageData it gives. The formats differ: ChatGPT gives seconds until reset,
 * counted from the fetch time, and Gemini gives the fraction left. All must land on the same
 * session, weekly and model-cap shape.
 */
package com.dalvenor.claudeusage.data.source

import com.dalvenor.claudeusage.data.ModelCap
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import java.time.Instant
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SourcesTest {
    /**
     * This is the fetch time in epoch milliseconds, which anchors relative reset times.
     */
    private val at = 1_800_000_000_000L
    /**
     * Window lengths are in milliseconds, five hours and seven days.
     */
    private val h5 = 5 * 3_600_000L
    private val week = 7 * 24 * 3_600_000L

    @Test
    fun eachProviderFormatParsesToTheSameWindows() {
        val claude = """{"limits":[{"kind":"session","percent":40,"resets_at":"2027-01-15T08:00:00Z"},
            {"kind":"weekly_all","percent":12.5,"resets_at":"2027-01-20T00:00:00Z"},
            {"kind":"weekly_scoped","percent":null,"resets_at":null,"scope":{"model":{"display_name":"Fable"}}}]}"""
        // A scoped entry with a null percent and reset still gives a model cap carrying the weekly
        // length.
        assertEquals(
            UsageData(UsageWindow(40.0, Instant.parse("2027-01-15T08:00:00Z"), h5),
                UsageWindow(12.5, Instant.parse("2027-01-20T00:00:00Z"), week),
                listOf(ModelCap("Fable", UsageWindow(null, null, week)))),
            Sources.of(Provider.CLAUDE).parseUsage(claude, at),
        )
        // The 5-hour window gives only seconds to reset, anchored at the fetch time.
        val gpt = """{"plan_type":"plus","rate_limit":{"primary_window":{"used_percent":40,"limit_window_seconds":18000,
            "reset_after_seconds":600},"secondary_window":{"used_percent":12.5,"reset_at":1800086400}}}"""
        // 600 seconds to reset gives at + 600,000 ms. The secondary window has no length field, so
        // its length is null.
        assertEquals(
            UsageData(UsageWindow(40.0, Instant.ofEpochMilli(at + 600_000), h5),
                UsageWindow(12.5, Instant.ofEpochSecond(1_800_086_400), null)),
            Sources.of(Provider.CHATGPT).parseUsage(gpt, at),
        )
        // Gemini reports what remains: 0.6 left is 40 % used.
        val gemini = """{"groups":[{"buckets":[{"bucketId":"gemini-5h","remainingFraction":0.6,"resetTime":"2027-01-15T08:00:00Z"},
            {"bucketId":"gemini-weekly","remainingFraction":0.875}]}]}"""
        val g = Sources.of(Provider.ANTIGRAVITY).parseUsage(gemini, at)!!
        // (1 − 0.6) × 100 gives 40 used, and (1 − 0.875) × 100 gives 12.5.
        assertEquals(40.0, g.session!!.percent!!, 1e-9)
        assertEquals(Instant.parse("2027-01-15T08:00:00Z"), g.session!!.resetsAt)
        assertEquals(12.5, g.weekly!!.percent!!, 1e-9)
        assertNull(g.weekly!!.resetsAt)
    }

    @Test
    fun anAnswerWithoutTheFormatsRootReadsAsNothingAndBrokenJsonThrows() {
        for (p in Provider.entries) {
            // Valid JSON without the format's root gives null, and the provider name labels
            // whichever case fails.
            assertNull(p.name, Sources.of(p).parseUsage("""{"error":"maintenance"}""", at))
            assertThrows(JSONException::class.java) { Sources.of(p).parseUsage("<html>Bad gateway</html>", at) }
        }
    }
}

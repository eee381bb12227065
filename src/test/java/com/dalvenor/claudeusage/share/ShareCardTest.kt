/*
 * Tests how a share card is built, drawn and handed to other apps, under Robolectric so that a
 * real Context and real bitmaps are available. ShareCard.model picks the leading window and its
 * figure from one account's usage and its history points. ShareCard.render turns that model into a
 * bitmap, or returns null when there is no reading. ShareCard.Files writes the bitmap into the
 * app's "share" folder, returns a content URI and wraps it in a send chooser. renderSummaryCard
 * draws several accounts from a repository, and ShareCard.rowOf words one summary row's pace.
 */
package com.dalvenor.claudeusage.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dalvenor.claudeusage.data.AuthState
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.HistoryStore
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.renderSummaryCard
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.widgets.AccountInput
import com.dalvenor.claudeusage.widgets.Cell
import com.dalvenor.claudeusage.widgets.CountForm
import com.dalvenor.claudeusage.widgets.FaceWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ShareCardTest {
    /**
     * ApplicationProvider only supplies a context when the Robolectric runner is active.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Reset instants below are placed relative to the real clock, so the countdown wording and the
     * asOf text see times still to come.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    /**
     * Each account has key "s1", name "Work" and auth OK, and was fetched one minute before now;
     * only its usage data varies.
     */
    private fun account(data: UsageData?) = AccountInput(
        "s1", "Work", Provider.CLAUDE, 0xFFD97757.toInt(), data, now - 60_000, AuthState.OK,
    )

    @Test
    fun drawsOneAccountsCardAndSharesItThroughTheProvider() {
        // The session is 40% used with a reset 2 hours away in a 5-hour window; the weekly is 62%
        // used with a reset 72 hours away in a 168-hour window.
        val data = UsageData(
            UsageWindow(40.0, Instant.ofEpochMilli(now + 2 * hour), 5 * hour),
            UsageWindow(62.0, Instant.ofEpochMilli(now + 72 * hour), 168 * hour),
        )
        // The index counts 5 down to 1, so the points run oldest first, 12 hours apart: the first
        // is 60 hours back with 15.0 and 35.0, the last is 12 hours back with 11.0 and 55.0.
        val points = (5 downTo 1).map { HistoryStore.Point(now - it * 12 * hour, 10.0 + it, 60.0 - it * 5) }
        // With Headline.WEEKLY the weekly window leads, so the figure is its 62%, and all five
        // history points become samples.
        val model = ShareCard.model(account(data), points, true, false, true, false, Headline.WEEKLY, false)
        assertEquals("Weekly", model.windowName)
        assertEquals("62%", model.figure)
        assertEquals(5, model.samples.size)
        // The width is fixed at 1080, while the height only has to fall in a range, since the
        // card's content can change it.
        val bitmap = ShareCard.render(context, model)!!
        assertEquals(1080, bitmap.width)
        assertTrue(bitmap.height in 1000..2400)

        // No reading in the leading window: nothing to share.
        assertNull(ShareCard.render(context, ShareCard.model(account(null), emptyList(), false, false, true, false, Headline.WEEKLY, false)))

        // The folder is emptied first, so that the count below sees only this write.
        ShareCard.Files.clear(context)
        // The card is exposed through a content URI under the app's share authority rather than as
        // a file path.
        val uri = ShareCard.Files.write(context, bitmap)
        assertEquals("content", uri.scheme)
        assertEquals("com.dalvenor.claudeusage.share", uri.authority)
        assertEquals(1, File(context.filesDir, "share").listFiles()!!.size)
        // The chooser carries the real send intent in EXTRA_INTENT, so the test unwraps it to
        // check the stream and the flags.
        val send = ShareCard.Files.chooser(uri).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Without the read grant, the app that receives the share could not open the URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        ShareCard.Files.clear(context)
        // After clear the folder still exists, so listFiles is not null, but it holds nothing.
        assertEquals(0, File(context.filesDir, "share").listFiles()!!.size)
    }

    // The map is drawn through Compose's ImageBitmap, which needs Robolectric's native graphics.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsTheSummaryOfSeveralAccounts() {
        // Builds a repository of sample accounts at the current time, which gives the summary
        // readings to draw.
        val repo = SampleMode.build(context, now)
        val bitmap = renderSummaryCard(context, repo, repo.cacheSettings(), false, PaceText.Mode.USED, false, true)!!
        assertTrue(bitmap.width > 0 && bitmap.height > 0)
        // No account with a reading: nothing to share.
        val empty = com.dalvenor.claudeusage.data.UsageRepository(context)
        assertNull(renderSummaryCard(context, empty, empty.cacheSettings(), false, PaceText.Mode.USED, false, true))
    }

    @Test
    fun fiveHourHeadlineLeadsWithTheSessionOnlyWhenOneIsObserved() {
        // This account has no session at all, only a weekly reading of 30% that resets in 24
        // hours.
        val weeklyOnly = UsageData(null, UsageWindow(30.0, Instant.ofEpochMilli(now + 24 * hour)))
        // A FIVE_HOUR headline falls back to the weekly window when no session is observed.
        assertEquals("Weekly", ShareCard.model(account(weeklyOnly), emptyList(), false, true, true, false, Headline.FIVE_HOUR, false).windowName)
        val both = weeklyOnly.copy(session = UsageWindow(25.0, Instant.ofEpochMilli(now + hour)))
        // Once a 25% session is present it leads, and the figure is 75%, that is 100 − 25.
        val m = ShareCard.model(account(both), emptyList(), false, true, true, false, Headline.FIVE_HOUR, false)
        assertEquals("5-hour" to "75%", m.windowName to m.figure)
        // A real time gives some as-of text, while epoch 0 gives none.
        assertNotNull(ShareCard.asOf(now, java.time.ZoneId.of("UTC")))
        assertNull(ShareCard.asOf(0, java.time.ZoneId.of("UTC")))
    }

    @Test
    fun summaryRowPaceFollowsTheModeAndSide() {
        // The 57.0 after pct is the mark the pace is measured against: 40 gives 57 − 40 = 17 under
        // it, and 62 gives 62 − 57 = 5 over it.
        fun cell(pct: Double) = Cell("s1", "Work", Provider.CLAUDE, 0, 0, emptySet(), FaceWindow.WEEKLY, true, pct, 57.0,
            "${pct.toInt()}%", 0, null, null, null, CountForm.NONE, null)
        // The same 17-point gap is worded "to spare" when usageLeft is true and "under" when it is
        // false; the tone is UNDER in both cases.
        val under = ShareCard.rowOf(cell(40.0), usageLeft = true, nowMs = now)
        assertEquals("17 to spare" to PaceText.VsTone.UNDER, under.pace to under.paceTone)
        assertEquals("17 under", ShareCard.rowOf(cell(40.0), usageLeft = false, nowMs = now).pace)
        val over = ShareCard.rowOf(cell(62.0), usageLeft = false, nowMs = now)
        assertEquals("5 over" to PaceText.VsTone.OVER, over.pace to over.paceTone)
        assertNull(over.reset)
    }
}

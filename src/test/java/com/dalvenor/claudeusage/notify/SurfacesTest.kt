/*
 * Exercises the pinned notification. Surfaces.refresh posts or removes it according to the pinned
 * setting, and after boot the boot work starts PinnedService, which runs in the foreground under
 * the same notification id. The first test seeds one account with a saved usage answer and one
 * without, so both kinds of line appear in the text. The second test installs TestWork and waits
 * until PinBootWorker has succeeded.
 */
package com.dalvenor.claudeusage.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.work.TestWork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SurfacesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val cache = UsageCache(context)
    private val manager = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Test
    fun pinningPostsTheOngoingNotificationWithEachAccountsFigureAndUnpinningTakesItDown() {
        val registry = ProfileRegistry(context)
        val work = registry.add(Provider.CLAUDE, "Work")
        val home = registry.add(Provider.CHATGPT, "Home")
        // Both accounts get tokens so both are listed, but only Home gets a reading.
        for (p in listOf(work, home)) CredentialStoreOpener.save(context, p, CredentialStoreOpener.Tokens("t", null, 0L))
        val now = System.currentTimeMillis()
        val week = now / 1000 + 200_000
        // The saved answer uses ChatGPT's format, with reset times built from now so that they lie
        // ahead.
        cache.saveSuccess(home, """{"plan_type":"plus","rate_limit":{"allowed":true,"limit_reached":false,""" +
            """"primary_window":{"used_percent":26,"limit_window_seconds":18000,"reset_after_seconds":5760,"reset_at":${now / 1000 + 5760}},""" +
            """"secondary_window":{"used_percent":9,"limit_window_seconds":604800,"reset_after_seconds":200000,"reset_at":$week}}}""", now)
        cache.setPinnedEnabled(true)

        Surfaces.refresh(context, cache)

        val posted = manager.getNotification(Surfaces.PINNED_ID)
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The status-bar icon is the first reading's glyph, drawn.
        assertEquals(Icon.TYPE_BITMAP, posted.smallIcon.type)
        // Work has no saved answer. Home shows its weekly 9%, not the session's 26%.
        assertEquals("Work · No reading yet\nHome · 9% weekly", posted.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())

        cache.setPinnedEnabled(false)
        Surfaces.refresh(context, cache)
        assertNull(manager.getNotification(Surfaces.PINNED_ID))
    }

    @Test
    fun afterBootThePinBootWorkStartsThePinnedService() {
        val wm = TestWork.install(context, run = true)
        cache.setPinnedEnabled(true)
        // The boot broadcast is delivered on the main looper, so idling the looper runs the
        // receiver before the wait for the work.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        TestWork.await(wm, PinBootWorker::class.java) { it.state == WorkInfo.State.SUCCEEDED }
        // The worker's started service is read from the shadow, then built and started by hand to
        // read its foreground notification id.
        val started = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(PinnedService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(PinnedService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(Surfaces.PINNED_ID, shadowOf(service).lastForegroundNotificationId)
    }
}

/*
 * Drives the three widget providers end to end through Robolectric's AppWidgetManager shadow. Each
 * test registers a ChatGPT profile named "Work", saves tokens for it, caches a usage answer and
 * places widgets, then reads the text of the rendered views. The tests cover a redraw after the
 * cache changes, picking a layout bucket on resize, the no-account message, and a redraw when the
 * clock changes.
 */
package com.dalvenor.claudeusage.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.dalvenor.claudeusage.R
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageCache
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The shadow lets the tests place widgets and read back the views the providers last rendered.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    /** A ChatGPT usage answer, as the provider sends it. */
    private fun answer(sessionPct: Int, nowMs: Long) =
        """{"plan_type":"plus","rate_limit":{"allowed":true,"limit_reached":false,""" +
            """"primary_window":{"used_percent":$sessionPct,"limit_window_seconds":18000,"reset_after_seconds":5760,"reset_at":${nowMs / 1000 + 5760}},""" +
            """"secondary_window":{"used_percent":9,"limit_window_seconds":604800,"reset_after_seconds":300000,"reset_at":${nowMs / 1000 + 300000}}}}"""

    /**
     * The !! makes a missing view fail the test directly instead of comparing against null.
     */
    private fun text(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id)!!.text.toString()

    @Test
    fun placedFacesShowTheCachedFigureAndRedrawWhenTheCacheChanges() {
        val profile = ProfileRegistry(context).add(Provider.CHATGPT, "Work")
        CredentialStoreOpener.save(context, profile, CredentialStoreOpener.Tokens("token", null, 0L))
        val cache = UsageCache(context)
        val now = System.currentTimeMillis()
        // The answer is cached before any widget is placed, so the first draw already has the
        // figure.
        cache.saveSuccess(profile, answer(26, now), now)
        val ring = widgets.createWidget(RingWidgetProvider::class.java, R.layout.widget_initial)
        val countdown = widgets.createWidget(CountdownWidgetProvider::class.java, R.layout.widget_initial)
        val strip = widgets.createWidget(StripWidgetProvider::class.java, R.layout.widget_initial)
        // The strip shows the profile's name "Work" next to its figure.
        assertEquals(listOf("26%", "26%", "26%", "Work"),
            listOf(text(ring, R.id.ring_fig), text(countdown, R.id.cd_fig), text(strip, R.id.strip_fig0), text(strip, R.id.strip_label0)))

        // Saving a new answer alone does not redraw the widgets; updateAll pushes the new 41% to
        // every placed face.
        cache.saveSuccess(profile, answer(41, now), now)
        WidgetHost.updateAll(context, cache)
        assertEquals(listOf("41%", "41%", "41%"),
            listOf(text(ring, R.id.ring_fig), text(countdown, R.id.cd_fig), text(strip, R.id.strip_fig0)))
    }

    @Test
    fun resizingPicksTheBucketThatFits() {
        val profile = ProfileRegistry(context).add(Provider.CHATGPT, "Work")
        CredentialStoreOpener.save(context, profile, CredentialStoreOpener.Tokens("token", null, 0L))
        UsageCache(context).saveSuccess(profile, answer(26, System.currentTimeMillis()), System.currentTimeMillis())
        val ring = widgets.createWidget(RingWidgetProvider::class.java, R.layout.widget_initial)
        // The 1×1 ring has no room for the label.
        assertEquals(View.GONE, widgets.getViewFor(ring).findViewById<View>(R.id.ring_label)!!.visibility)
        val manager = AppWidgetManager.getInstance(context)
        // These options give a minimum width of 200 and a maximum height of 180.
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180)
        }
        manager.updateAppWidgetOptions(ring, options)
        // The provider's options callback is invoked directly with the stored options, so it
        // redraws at the new size.
        widgets.getAppWidgetProviderFor(ring).onAppWidgetOptionsChanged(context, manager, ring, options)
        assertEquals("Work", text(ring, R.id.ring_label))
        // 200 × 180 fits the 2×2 ring, while a strip at 100 × 100 still uses its 4×1 bucket.
        assertEquals(Bucket.RING_2X2, FaceWidgetProvider.bucketFor(Face.RING, 200f, 180f))
        assertEquals(Bucket.STRIP_4X1, FaceWidgetProvider.bucketFor(Face.STRIP, 100f, 100f))
    }

    @Test
    fun withNoAccountAWidgetAsksForSignIn() {
        // No profile is registered in this test, so the face has no account to show.
        val ring = widgets.createWidget(RingWidgetProvider::class.java, R.layout.widget_initial)
        assertEquals("Sign in to see usage", text(ring, R.id.w_msg))
    }

    @Test
    fun clockChangeRedrawsThePlacedFaces() {
        val profile = ProfileRegistry(context).add(Provider.CHATGPT, "Work")
        CredentialStoreOpener.save(context, profile, CredentialStoreOpener.Tokens("token", null, 0L))
        val now = System.currentTimeMillis()
        UsageCache(context).saveSuccess(profile, answer(26, now), now)
        val ring = widgets.createWidget(RingWidgetProvider::class.java, R.layout.widget_initial)
        // The cache changes after the widget is drawn and no updateAll call follows, so only the
        // broadcast below can bring in the 41%.
        UsageCache(context).saveSuccess(profile, answer(41, now), now)
        // setPackage sends the broadcast to this app's own receivers, and idling the main looper
        // delivers it.
        context.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("41%", text(ring, R.id.ring_fig))
    }
}

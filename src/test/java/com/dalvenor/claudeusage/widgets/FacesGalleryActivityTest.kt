/*
 * Opens FacesGalleryActivity under Robolectric and checks that it draws one widget face per Bucket
 * entry. It does this by counting the views whose id is w_root anywhere in the window.
 */
package com.dalvenor.claudeusage.widgets

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dalvenor.claudeusage.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FacesGalleryActivityTest {
    /**
     * Counts the view itself if it is a face root, then recurses into every child of a ViewGroup.
     */
    private fun faces(v: View): Int =
        (if (v.id == R.id.w_root) 1 else 0) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { faces(g.getChildAt(it)) } } ?: 0)

    @Test
    fun opensAndDrawsEveryTile() {
        val activity = Robolectric.buildActivity(FacesGalleryActivity::class.java).setup().get()
        // Running the main looper's pending work lets the gallery finish drawing its tiles before
        // they are counted.
        shadowOf(Looper.getMainLooper()).idle()
        // A tile whose render failed holds no face (its error shows as text instead).
        assertEquals(Bucket.entries.size, faces(activity.window.decorView))
    }
}

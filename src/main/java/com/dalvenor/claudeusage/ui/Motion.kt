package com.dalvenor.claudeusage.ui

import android.content.Context
import android.provider.Settings

/**
 * Reads the system animator duration scale; a scale that is not above zero means motion is
 * reduced, and voluntary animations should then be skipped.
 */
object Motion {
    /**
     * The scale defaults to 1 when the setting is absent.
     */
    fun scale(context: Context): Float =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)

    /**
     * Written as a negation so that zero, negative and NaN scales all count as reduced.
     */
    fun reduced(animatorScale: Float): Boolean = !(animatorScale > 0f)

    /** Collapse [durationMs] to zero when the user reduces motion. */
    fun collapse(durationMs: Int, animatorScale: Float): Int =
        if (reduced(animatorScale)) 0 else durationMs
}

/*
 * Returns the state's current value on each call, not one captured earlier.
 */
package com.dalvenor.claudeusage

import androidx.compose.runtime.State

internal class LayoutSheetLiveDividerHeightPx(private val liveDividerHeightPx: State<Float>) : () -> Float {
    override fun invoke(): Float = liveDividerHeightPx.value
}

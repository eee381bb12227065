/*
 * Writes each measured height, as a float, into dividerHeightPx whenever the size changes; the
 * width is ignored.
 */
package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

internal class LayoutSheetDividerSizeChanged(private val dividerHeightPx: MutableFloatState) :
    (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
  dividerHeightPx.floatValue = size.height.toFloat()
}
}

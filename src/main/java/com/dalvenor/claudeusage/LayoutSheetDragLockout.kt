package com.dalvenor.claudeusage

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import com.dalvenor.claudeusage.ui.ReorderDragState

/**
 * While a card is being dragged, consumes all scroll before the list sees it, so the sheet
 * stays still until the drag ends.
 */
internal class LayoutSheetDragLockout(private val dragState: ReorderDragState) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
  // Returning all of available claims the whole scroll delta. Offset.Zero leaves all of it to the
  // list.
  if (dragState.isDraggingAny()) return available
  return Offset.Zero
}
}

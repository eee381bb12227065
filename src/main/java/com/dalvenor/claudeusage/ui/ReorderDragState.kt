package com.dalvenor.claudeusage.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

/**
 * Mutable drag state for a reorderable list. Tracks which item is being dragged and the pixel
 * offset the dragged item is translated by, and reports index shifts as the pointer crosses rows.
 *
 * It only accumulates drag displacement and commits through a caller-supplied `onShift`.
 */
class ReorderDragState {

    /** Stable key of the item currently being dragged, or null. */
    var draggingKey: Any? by mutableStateOf(null)
        /**
         * Only start, end, adjustOffset and dragBy change the drag state.
         */
        private set

    /** Pixel offset the dragged item is translated by; 0 while not dragging. */
    var dragOffsetPx: Float by mutableFloatStateOf(0f)
        private set

    /** True while [key] is the item being dragged. */
    fun isDragging(key: Any): Boolean = draggingKey == key

    /** True while any item is being dragged. */
    fun isDraggingAny(): Boolean = draggingKey != null

    /** Pixel offset for [key]: the live drag offset for the dragged item, 0 for all others. */
    fun offsetFor(key: Any): Float = if (draggingKey == key) dragOffsetPx else 0f

    /** Begin dragging [key] with a cleared offset. */
    fun start(key: Any) {
        // Clearing the offset keeps a leftover remainder from a previous drag from carrying over.
        draggingKey = key
        dragOffsetPx = 0f
    }

    /** End any drag and clear the offset. */
    fun end() {
        draggingKey = null
        dragOffsetPx = 0f
    }

    /** Accumulate raw displacement into the offset for cases that commit a move themselves. */
    fun adjustOffset(deltaPx: Float) {
        dragOffsetPx += deltaPx
    }

    /**
     * Accumulate [deltaY] and report the whole rows crossed to [onShift]; when it accepts the
     * shift, the consumed rows are subtracted from the offset.
     */
    fun dragBy(
        deltaY: Float,
        rowHeightPx: Float,
        onShift: (Int) -> Boolean,
    ) {
        dragOffsetPx += deltaY
        // Rounding shifts once the pointer passes half a row: with rows of 100px, 140 gives 1 step
        // and leaves 40, and -60 gives -1. A rowHeightPx of 0 with offset 0 yields NaN, which
        // roundToInt rejects.
        val steps = (dragOffsetPx / rowHeightPx).roundToInt()
        // When onShift declines, the offset keeps growing, so the item still follows the pointer.
        if (steps != 0 && onShift(steps)) {
            dragOffsetPx -= steps * rowHeightPx
        }
    }
}

package com.dalvenor.claudeusage

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Flows the children from the start and pins the last one to the right edge, wrapping to a new
 * row when the next child doesn't fit in the current one.
 */
internal object SignInActionRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val itemGapPx = 8.dp.roundToPx()
        val maxW = constraints.maxWidth

        // Children get only a width cap, so each may be any height and as narrow as it likes.
        val placeables = measurables.map { m ->
            m.measure(Constraints(maxWidth = maxW))
        }

        // Last child pins to the right; the rest flow from the start.
        val rows = mutableListOf<MutableList<Pair<Placeable, Int>>>()
        rows.add(mutableListOf())
        var cursorX = 0
        placeables.forEachIndexed { index, placeable ->
            val isRight = index == placeables.lastIndex
            // The gap counts only after an existing item in the row, so a row's first child never
            // pays for it.
            val needed = (if (rows.last().isNotEmpty()) cursorX + itemGapPx else 0) + placeable.width
            // An oversized child never wraps from an empty row, so a child wider than maxW takes a
            // row by itself.
            val wrap = needed > maxW && rows.last().isNotEmpty()
            if (wrap) {
                rows.add(mutableListOf())
                cursorX = 0
            }
            // The last child ignores the cursor and sits flush right: maxW 300, width 80 gives x
            // 220.
            val x = if (isRight) maxW - placeable.width else if (rows.last().isNotEmpty()) cursorX + itemGapPx else 0
            rows.last().add(placeable to x)
            cursorX = x + placeable.width
        }

        val rowHeights = rows.map { row -> row.maxOf { it.first.height } }
        // Gaps go only between rows: heights 40 and 30 with an 8px gap give 78.
        val totalH = rowHeights.sum() + itemGapPx * (rows.size - 1)

        return layout(maxW, totalH) {
            var y = 0
            rows.forEachIndexed { idx, row ->
                val h = rowHeights[idx]
                row.forEach { (placeable, x) ->
                    placeable.placeRelative(x, y + (h - placeable.height) / 2)
                }
                y += h + itemGapPx
            }
        }
    }
}

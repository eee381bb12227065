package com.dalvenor.claudeusage

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.CardId
import com.dalvenor.claudeusage.data.CardLayout
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.ui.ReorderDragState

/** The card layout sheet: drags [profile]'s dashboard cards into order and in front of or behind "More". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LayoutSheet(profile: Profile, cache: UsageCache, present: Set<CardId>, onChanged: () -> Unit, onDismiss: () -> Unit) {
    val layout = remember(profile) { mutableStateOf(cache.layout(profile)) }
    val dividerHeightPx = remember { mutableFloatStateOf(0f) }
    val dragState = remember { ReorderDragState() }
    val rowHeightPx = with(LocalDensity.current) { 56.dp.toPx() }
    val order = layout.value.order
    val rows = order.take(layout.value.foldAt).map { LayoutRow.Card(it) } + LayoutRow.Divider +
        order.drop(layout.value.foldAt).map { LayoutRow.Card(it) }
    // The state objects serve both as the committed values and as their live views.
    val content = LayoutSheetItemContent(
        rows, present, dragState, rowHeightPx, layout, dividerHeightPx, layout, cache, profile,
        cache.headline(profile), onChanged, dividerHeightPx,
    )
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("Card layout", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleMedium)
        LazyColumn(Modifier.nestedScroll(remember(dragState) { LayoutSheetDragLockout(dragState) })) {
            items(
                rows.size,
                LayoutSheetItemKey({ (it as LayoutRow).key }, rows),
                LayoutSheetItemContentType(LayoutSheetItemSpan, rows),
            ) { index -> content(this, index, currentComposer, 0) }
        }
        TextButton(onClick = onDismiss, Modifier.align(Alignment.End).padding(end = 16.dp), content = doneLabel)
    }
}

/** Commits [value]: shows it in the sheet, stores it for [profile] and reports the change. */
@Suppress("UNUSED_PARAMETER")
internal fun applyLayout(
    cache: UsageCache,
    profile: Profile,
    headline: Headline,
    present: Set<CardId>,
    onChanged: () -> Unit,
    layoutState: MutableState<CardLayout>,
    value: CardLayout,
) {
    layoutState.value = value
    cache.setLayout(profile, value)
    onChanged()
}

/**
 * One card's row: its name (dimmed when [present] lacks it) and a drag handle. A drag moves the card
 * through the rows of [liveLayout], the divider counting as a row, so crossing it folds or unfolds the card.
 * Called in the compiler's form (LayoutSheetItemContent), hence the composer arguments. Inline, because
 * the Compose compiler takes any other function with a `$composer` parameter for a composable of its own.
 */
@Suppress("UNUSED_PARAMETER", "FunctionName", "NOTHING_TO_INLINE")
internal inline fun CardLayoutRow(
    id: CardId,
    layout: CardLayout,
    present: Set<CardId>,
    dragState: ReorderDragState,
    rowHeightPx: Float,
    noinline liveLayout: () -> CardLayout,
    noinline liveDividerHeightPx: () -> Float,
    noinline onLayoutChanged: (CardLayout) -> Unit,
    modifier: Modifier,
    `$composer`: Composer,
    `$changed`: Int,
    `$default`: Int,
) = cardLayoutRow(id, present, dragState, rowHeightPx, liveLayout, liveDividerHeightPx, onLayoutChanged, modifier, `$composer`)

/** CardLayoutRow's body on [composer]. */
internal fun cardLayoutRow(
    id: CardId,
    present: Set<CardId>,
    dragState: ReorderDragState,
    rowHeightPx: Float,
    liveLayout: () -> CardLayout,
    liveDividerHeightPx: () -> Float,
    onLayoutChanged: (CardLayout) -> Unit,
    modifier: Modifier,
    composer: Composer,
) = compose(composer) {
    val shift: (Int) -> Boolean = { steps ->
        val l = liveLayout()
        val cells: MutableList<CardId?> = (l.order.take(l.foldAt) + null + l.order.drop(l.foldAt)).toMutableList()
        val from = cells.indexOf(id)
        val to = (from + steps).coerceIn(0, cells.lastIndex)
        if (to != from) {
            cells.removeAt(from); cells.add(to, id)
            // Passing the divider moves the row by the divider's height, not a row's.
            if (cells.indexOf(null) != l.foldAt) dragState.adjustOffset((rowHeightPx - liveDividerHeightPx()) * (to - from).sign())
            onLayoutChanged(CardLayout(cells.filterNotNull(), cells.indexOf(null)))
        }
        to != from
    }
    Row(
        modifier.fillMaxWidth().heightIn(min = 56.dp).graphicsLayer { translationY = dragState.offsetFor(id.key) }
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            id.key.replaceFirstChar { it.uppercase() } + if (id in present) "" else " · no data for this account",
            color = if (id in present) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Icon(
            Icons.Filled.Menu, contentDescription = "Drag to move",
            modifier = Modifier.pointerInput(id) {
                detectVerticalDragGestures(
                    onDragStart = { dragState.start(id.key) },
                    onDragEnd = { dragState.end() },
                    onDragCancel = { dragState.end() },
                ) { _, dy -> dragState.dragBy(dy, rowHeightPx, shift) }
            },
        )
    }
}

/** The labelled rule between the cards on show and those folded behind "More"; compiler form as above. */
@Suppress("UNUSED_PARAMETER", "FunctionName", "NOTHING_TO_INLINE")
internal inline fun BehindMoreDivider(modifier: Modifier, `$composer`: Composer, `$changed`: Int, `$default`: Int) =
    behindMoreDivider(modifier, `$composer`)

/** BehindMoreDivider's body on [composer]. */
internal fun behindMoreDivider(modifier: Modifier, composer: Composer) =
    compose(composer) {
        Row(modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f))
            Text("Behind More", Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelMedium)
            HorizontalDivider(Modifier.weight(1f))
        }
    }

private fun Int.sign() = if (this < 0) -1f else 1f

/** Runs [content] on [composer]; a composable lambda is compiled to a (Composer, Int) function. */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
private fun compose(composer: Composer, content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(composer, 0)

/*
 * Shared Compose rows for the Settings screen. SectionCard gives each group a padded full-width
 * card. ChoiceRows and SwitchRow make the whole row the click and semantics target, so the inner
 * RadioButton or Switch gets a null handler and only shows state. ReorderRow draws one profile
 * entry and reports arrow taps and raw vertical drag deltas to the caller, which owns the list
 * order and the drag offset. Note is the muted secondary line used under titles.
 */
package com.dalvenor.claudeusage

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import com.dalvenor.claudeusage.data.PlanNames
import com.dalvenor.claudeusage.data.Profile
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** One Settings section: a full-width card around [content]. */
@Composable
internal fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The 6dp vertical padding spaces stacked cards apart, and the 16dp inner padding applies to
    // every child placed by content.
    Card(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** A titled radio group: one row per option, [onPick] on a tap. */
@Composable
internal fun <T> ChoiceRows(title: String, options: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    // The top padding separates one group from the one above it when several share a card.
    Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
    // A row is marked when its value equals selected, so a selected value that matches no option
    // marks no row.
    options.forEach { (value, label) ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 40.dp).selectable(value == selected, role = Role.RadioButton) { onPick(value) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null because the row's selectable already handles the tap and carries the
            // radio role; a handler here would add a second, smaller click target.
            RadioButton(selected = value == selected, onClick = null)
            Text(label, Modifier.padding(start = 8.dp))
        }
    }
}

/** A labelled switch row. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable calls onChange with the negation of checked, so the caller must store the new
    // value for the row to change.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes all free width, which pushes the switch to the end of the row.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** One row of the reorder sheet: accent dot, name, plan (or a not-signed-in hint), arrows and a drag handle. */
@Composable
internal fun ReorderRow(
    profile: Profile,
    label: String,
    hasCreds: Boolean,
    plan: String?,
    tier: String?,
    dot: Color,
    dragging: Boolean,
    dragOffset: Float,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While dragging, zIndex 1 draws this row over the siblings it slides across, and translationY
    // moves it by dragOffset pixels without changing layout, so the other rows keep their places
    // until the caller reorders.
    Row(
        modifier.fillMaxWidth().heightIn(min = 64.dp).zIndex(if (dragging) 1f else 0f)
            .graphicsLayer { translationY = dragOffset }.padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(dot, CircleShape))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(label)
            // Without credentials the hint "Not signed in" wins; otherwise a known plan goes
            // through PlanNames.display with the tier, and a null plan falls back to the
            // provider's display name.
            Note(if (!hasCreds) "Not signed in" else plan?.let { PlanNames.display(profile.provider, it, tier) } ?: profile.provider.displayName)
        }
        // Each arrow button is disabled by its own flag, so the caller decides where the ends of
        // the list are.
        IconButton(onClick = onMoveUp, enabled = canMoveUp) { Icon(Icons.Filled.KeyboardArrowUp, "Move up") }
        IconButton(onClick = onMoveDown, enabled = canMoveDown) { Icon(Icons.Filled.KeyboardArrowDown, "Move down") }
        // The gesture detector restarts only when profile.key changes, so a row that is recomposed
        // for the same profile keeps its drag going.
        Icon(Icons.Filled.Menu, "Drag to reorder", Modifier.pointerInput(profile.key) {
            // A cancel is reported as an end, so the caller's cleanup runs either way; dy is the
            // delta of one event in pixels, so the caller must add the deltas up.
            detectVerticalDragGestures(onDragStart = { onDragStart() }, onDragEnd = onDragEnd, onDragCancel = onDragEnd) { _, dy -> onDrag(dy) }
        })
    }
}

/** A small secondary line. */
@Composable
internal fun Note(text: String) =
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

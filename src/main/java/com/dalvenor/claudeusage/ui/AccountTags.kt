/*
 * Composables that show and change an account's tag and filter the Summary by tag, all built on
 * one tinted glyph per tag. tagGlyphRes maps a tag to its drawable, TagGlyph draws it, and
 * TagChip, TagDialog, AddSheetTagControl and SummaryFilterControl each place that glyph beside a
 * label or count. None of them keeps a selection of its own: the caller passes the current tag or
 * filter in, and picks are reported straight back through callbacks. The caller must recompose
 * with the new value before a pick shows as selected. SummaryFilterControl also asks the caller,
 * per filter entry, whether it is enabled and how many accounts it counts.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvenor.claudeusage.R
import com.dalvenor.claudeusage.data.AccountTag
import com.dalvenor.claudeusage.data.SummaryFilter
import com.dalvenor.claudeusage.data.SummaryFilters

/**
 * The when is an expression over the enum, so it must be exhaustive: a new AccountTag entry will
 * not compile until it is given a drawable here.
 */
fun tagGlyphRes(tag: AccountTag): Int =
    when (tag) {
        AccountTag.PERSONAL -> R.drawable.ic_tag_personal
        AccountTag.WORK -> R.drawable.ic_tag_work
    }

/** The account-tag icon, tinted. Decorative — the caller owns the accessible name. */
@Composable
fun TagGlyph(tag: AccountTag, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    // ColorFilter.tint uses SrcIn blending by default, so the drawable's own colours are replaced
    // by the tint and only its shape and alpha remain.
    Image(
        painter = painterResource(tagGlyphRes(tag)),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

/** Small bordered chip with the tag's glyph and, when [showWord], its label. Tapping calls
 *  [onClick]. */
@Composable
fun TagChip(tag: AccountTag, showWord: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Read once so the glyph and the optional word share exactly the same colour.
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Clip comes before the border and clickable so the ripple stays inside the rounded shape. The
    // padding sits inside the clickable, so the touch area includes it. Merged semantics collapse
    // the glyph and word into one node announced as "Tag: <label>", with "change" as the click
    // action.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick, role = Role.Button, onClickLabel = "change")
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .semantics(mergeDescendants = true) { contentDescription = "Tag: ${tag.label}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TagGlyph(tag, size = 12.dp, tint = onSurfaceVariant)
        // With showWord false the chip is glyph-only, but the merged content description still
        // names the tag.
        if (showWord) {
            Spacer(Modifier.width(4.dp))
            Text(
                tag.label,
                style = MaterialTheme.typography.labelSmall,
                color = onSurfaceVariant,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** Radio picker for an account's tag. Picking a row fires [onPick] immediately (no separate
 *  save); Done, the scrim, or Back dismiss. */
@Composable
fun TagDialog(label: String, current: AccountTag, onPick: (AccountTag) -> Unit, onDismiss: () -> Unit) {
    // There is no dismiss button and no local draft: each row tap has already called onPick, so
    // Done, the scrim and Back only close the dialog and never undo a pick.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tag · $label") },
        text = {
            Column(Modifier.selectableGroup()) {
                // Rows follow enum declaration order. A row reads as selected only when it equals
                // current, so the radio moves only once the caller passes the picked tag back in.
                AccountTag.entries.forEach { tag ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = tag == current,
                                onClick = { onPick(tag) },
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick null: the row's selectable modifier owns the whole interaction.
                        RadioButton(selected = tag == current, onClick = null)
                        // Spacing between radio, glyph and label; the whole row stays at least
                        // 48dp tall as a touch target.
                        Spacer(Modifier.width(12.dp))
                        // Glyph alongside the label shows which icon stands for which tag.
                        TagGlyph(tag, size = 18.dp, tint = MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.width(10.dp))
                        Text(tag.label, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                // The footer sits below the radio rows inside the same selectable group column.
                Spacer(Modifier.height(8.dp))
                Text(
                    "Tags group accounts on the Summary: All · Personal · Work.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Done") }
        },
    )
}

/** The "This account is" Personal/Work choice. Label plus the tag's own glyph where they both
 *  fit, otherwise the bare word — decided from measured widths via [AddSheetFit]. Picking fires
 *  [onSelect] immediately. */
@Composable
fun AddSheetTagControl(selected: AccountTag, onSelect: (AccountTag) -> Unit) {
    // Remembered so the same measurer, and its layout cache, survives recompositions.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val segStyle = MaterialTheme.typography.labelLarge
    Column(Modifier.fillMaxWidth()) {
        Text(
            "This account is",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // "Personal" is the widest label and decides the tier for both segments — labels
            // resize as one, never a mixed row. bold because that's the selected segment's weight.
            val widestPx = measurer
                .measure("Personal", segStyle.copy(fontWeight = FontWeight.SemiBold))
                .size.width
            // The width is converted from pixels to dp so it can be compared with maxWidth, which
            // BoxWithConstraints gives in dp.
            val widestDp = with(density) { widestPx.toDp() }
            // AddSheetFit.keepsGlyphs gets the available width and the widest label width as raw
            // dp floats. Glyphs appear only when it returns true. This is re-evaluated whenever
            // the constraints change, for example on rotation.
            val showGlyphs = AddSheetFit.keepsGlyphs(maxWidth.value, widestDp.value)
            SingleChoiceSegmentedButtonRow(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .semantics { contentDescription = "This account is" },
            ) {
                // itemShape(index, count) gives only the first and last segments their rounded
                // outer corners; with two tags, index 0 is rounded on the start side and index 1
                // on the end side.
                AccountTag.entries.forEachIndexed { index, tag ->
                    SegmentedButton(
                        selected = tag == selected,
                        onClick = { onSelect(tag) },
                        shape = SegmentedButtonDefaults.itemShape(index, AccountTag.entries.size),
                        icon = {
                            if (showGlyphs) {
                                // Both segments read the same showGlyphs flag, so either both show
                                // a glyph or neither does.
                                TagGlyph(tag, size = 18.dp, tint = MaterialTheme.colorScheme.onSurface)
                            }
                        },
                        label = {
                            Text(
                                tag.label,
                                softWrap = false,
                                maxLines = 1,
                                fontWeight = if (tag == selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                    )
                }
            }
        }
        // The helper text follows the segmented row, outside the BoxWithConstraints, so it does
        // not affect the measured width.
        Spacer(Modifier.height(6.dp))
        Text(
            "Groups it on the Summary. You can change it later.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The segmented All · Personal · Work selector on the Summary: one bordered track, a tinted,
 *  semi-bold selected segment, and a glyph + count per tag segment. Disabled segments stay
 *  tappable; their taps are forwarded via [onDisabledTap]. [fill] spreads the segments to the
 *  parent's width. */
@Composable
fun SummaryFilterControl(
    current: SummaryFilter,
    enabled: (SummaryFilter) -> Boolean,
    count: (SummaryFilter) -> Int,
    onChoose: (SummaryFilter) -> Unit,
    onDisabledTap: (SummaryFilter) -> Unit,
    modifier: Modifier = Modifier,
    fill: Boolean = false,
) {
    // Tag glyphs follow the system font scale so they stay in proportion to the counts.
    val fontSizeScale = LocalDensity.current.fontScale
    // Segments wrap their content unless fill is set. The border is drawn before the clip, so the
    // outline follows the same 8dp corners that clip the segment backgrounds.
    Row(
        modifier
            .selectableGroup()
            .heightIn(min = 28.dp)
            // Lets the 1dp divider fill the segment height.
            .height(IntrinsicSize.Min)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
            // Clip so segment wash highlights can never square off the track's corners.
            .clip(RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // Segments follow enum declaration order. A divider is emitted before every segment except
        // the first, so three entries give two dividers.
        SummaryFilter.entries.forEachIndexed { index, segment ->
            val selected = segment == current
            // Evaluated per segment on each composition and captured by the click lambda, so a tap
            // routes by the enabled state at the last recomposition.
            val isEnabled = enabled(segment)
            // Hairline dividers, not per-segment borders (which would double at the borders).
            if (index > 0) {
                // With IntrinsicSize.Min on the row, fillMaxHeight makes this divider exactly as
                // tall as the tallest segment.
                Box(
                    Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(MaterialTheme.colorScheme.outline),
                )
            }
            // weight(1f) applies only in fill mode, splitting the width left after the dividers
            // equally among segments. Disabled segments stay clickable, and their taps go to
            // onDisabledTap instead of onChoose.
            val segmentModifier = Modifier
                .then(if (fill) Modifier.weight(1f) else Modifier)
                .background(
                    if (selected) {
                        // The selected segment gets a 13%-alpha onSurface wash. The track's clip
                        // keeps that wash inside the rounded corners.
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.13f)
                    } else {
                        Color.Transparent
                    },
                )
                .clickable(onClick = { if (isEnabled) onChoose(segment) else onDisabledTap(segment) })
                .padding(horizontal = 10.dp)
                .heightIn(min = 28.dp)
                .semantics(mergeDescendants = true) {
                    // The spoken description is built from the segment label and its current count
                    // via SummaryFilters.description. Because descendants are merged, the glyph
                    // and digits are not read separately.
                    contentDescription = SummaryFilters.description(segment.label, count(segment))
                    role = Role.RadioButton
                    // this.selected is needed because the local val selected shadows the semantics
                    // property of the same name.
                    this.selected = selected
                    // Disabled segments keep the radio role but add the "no accounts" state, since
                    // they remain tappable.
                    if (!isEnabled) stateDescription = "no accounts"
                }
            // The weight applies to both branches, so the selected segment's word or count is
            // semi-bold and the others are normal.
            Box(segmentModifier, contentAlignment = Alignment.Center) {
                val weight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                // Entries without a tag show their label word. Tagged entries show a glyph plus a
                // count instead of a word.
                if (segment.tag == null) {
                    Text(
                        segment.label,
                        fontSize = 12.sp,
                        fontWeight = weight,
                        softWrap = false,
                        maxLines = 1,
                        modifier = Modifier
                            .padding(top = 4.dp, bottom = 4.dp)
                            .offset(y = 1.dp),
                    )
                } else {
                    Row(
                        Modifier
                            .padding(vertical = 4.dp)
                            .offset(y = 1.5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Glyph size is multiplied by the font scale: at fontScale 1.3 the 16dp
                        // glyph becomes 20.8dp, matching the larger 12sp count beside it.
                        TagGlyph(
                            segment.tag,
                            size = 16.dp * fontSizeScale,
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.width(4.dp))
                        // The "tnum" OpenType feature gives tabular figures, so every digit has
                        // the same advance and a count changing from 1 to 8 does not change the
                        // segment width.
                        Text(
                            count(segment).toString(),
                            fontSize = 12.sp,
                            fontWeight = weight,
                            softWrap = false,
                            maxLines = 1,
                            style = TextStyle(fontFeatureSettings = "tnum"),
                        )
                    }
                }
            }
        }
    }
}

/*
 * Compose pieces for sample-data mode: a violet banner with an Exit control, a first-run entry
 * button, an in-list add-row, and a slot that centres the banner. The sample violet comes from
 * sampleViolet, which picks one of two tones from appDark() and is shared by the banner and the
 * add-row. The banner measures its own text before layout and asks SampleBannerFit.showsTail
 * whether the descriptor fits beside Exit. None of these composables hold state; each passes its
 * callback straight to a click handler and tags its clickable element for tests.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sample-data chrome — the violet banner, the first-run entry, and the in-list
 * add-row.
 */

private const val SAMPLE_VIOLET_LIGHT = 0xFF7C4DFFL
/**
 * Both tones are ARGB packed in a Long; Color(Long) reads the low 32 bits as 0xAARRGGBB, so the
 * leading FF is full opacity.
 */
private const val SAMPLE_VIOLET_DARK = 0xFFB388FFL

/** The violet reserved for sample data, one tone per appearance. */
@Composable
fun sampleViolet(): Color =
    Color(if (appDark()) SAMPLE_VIOLET_DARK else SAMPLE_VIOLET_LIGHT)

/**
 * The persistent sample-data notice carrying the explicit Exit. **Not dismissible** — its exit door
 * is `Exit`. Lead reads `● Sample data`; the descriptor is dropped when the width won't hold it.
 */
@Composable
fun SampleBanner(onExit: () -> Unit, modifier: Modifier = Modifier) {
    // Resolved once per composition and reused for the lead span; the band fill below uses the
    // light constant regardless of this value.
    val violet = sampleViolet()
    // Shared by the descriptor span and the Exit label so both follow the theme's text colour.
    val onSurface = MaterialTheme.colorScheme.onSurface
    // The band fill: the light violet at 16% alpha in both appearances.
    val fill = SAMPLE_VIOLET_LIGHT.let { Color(it).copy(alpha = 0.16f) }

    // The remembered measurer lets the banner size its strings during composition, before the Row
    // lays them out.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // These styles mirror what is drawn, 13sp with SemiBold for the lead and Exit, so the measured
    // widths match the rendered text.
    val leadStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    val tailStyle = TextStyle(fontSize = 13.sp)

    // maxWidth here is the width the parent allows; inside SampleBannerSlot that is at most 720dp.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Measured widths decide whether the `— made-up accounts` descriptor fits beside Exit.
        val leadDp = density.toDp(measurer.measure("● Sample data", leadStyle).size.width)
        val tailDp = density.toDp(measurer.measure(" — made-up accounts", tailStyle).size.width)
        // Exit is measured with the lead style because its label is drawn SemiBold at 13sp.
        val exitDp = density.toDp(measurer.measure("Exit", leadStyle).size.width)
        // The lead and descriptor are passed as one combined width, so the decision covers the
        // full sentence against Exit and the remaining argument.
        val showTail = SampleBannerFit.showsTail(
            maxWidth,
            leadDp + tailDp,
            exitDp,
            46f,
        )

        // The lead is always present; the descriptor is appended only when showTail is true, so
        // narrow banners read just "● Sample data".
        val text = buildAnnotatedString {
            withStyle(SpanStyle(color = violet, fontWeight = FontWeight.SemiBold)) {
                append("● Sample data")
            }
            if (showTail) withStyle(SpanStyle(color = onSurface)) { append(" — made-up accounts") }
        }

        // The text takes whatever width is left after Exit and the 8dp gap, which is why Exit
        // never has to wrap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                // The tinted band is drawn behind the whole row, inset 6dp top and bottom.
                .drawBehind {
                    // The band starts 6dp down and is 12dp shorter than the row, so at the 48dp
                    // minimum height it is 36dp tall and vertically centred.
                    drawRoundRect(
                        color = fill,
                        topLeft = Offset(0f, 6.dp.toPx()),
                        size = Size(size.width, size.height - 12.dp.toPx()),
                        cornerRadius = CornerRadius(12.dp.toPx()),
                    )
                }
                .padding(start = 14.dp)
                .testTag("sample-banner"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A single line with weight: if the descriptor still overruns, the text is cut off
            // rather than pushing Exit or wrapping.
            Text(text, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1)
            // The exit door — the banner's utility button. Never wrapped.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .widthIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onExit)
                    .padding(horizontal = 12.dp)
                    .semantics { contentDescription = "Exit sample data" }
                    .testTag("sample-exit"),
                contentAlignment = Alignment.Center,
            ) {
                // The visible label is only "Exit"; screen readers get the fuller description set
                // on the Box above.
                Text(
                    text = "Exit",
                    color = onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The first-empty-state sample entry: a text button with a plain caption below it.
 */
@Composable
fun SampleEntry(onEnter: () -> Unit, modifier: Modifier = Modifier) {
    // The 12dp top padding separates the entry from whatever sits above it in the empty state.
    Column(
        modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 48dp minimum height keeps the touch target large, and the 4dp content padding
        // matches the caption's inset below.
        TextButton(
            onClick = onEnter,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("sample-entry"),
            contentPadding = PaddingValues(horizontal = 4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is sized here to 18dp with an 8dp gap before the label.
                SampleBeaker(Modifier.size(18.dp))
                Spacer(Modifier.size(8.dp))
                Text("Try with sample data")
            }
        }
        // Uses the same 4dp horizontal inset as the button content so the caption lines up under
        // the label.
        Text(
            text = "Three made-up accounts to look around. Nothing is saved or sent.",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The in-list add-row: divider, optional footnote, then the full-width violet sample entry.
 */
@Composable
fun SampleAddRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    footnote: String? = null,
) {
    // The same tone fills both the ring and the dot drawn below.
    val violet = sampleViolet()
    Column(
        modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Only a null footnote removes the Text; an empty string still adds it along with its 10dp
        // top padding.
        if (footnote != null) {
            Text(
                text = footnote,
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // clickable comes before padding, so the pressed area includes the 10dp and 4dp insets and
        // spans the full width.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick)
                .padding(top = 10.dp, bottom = 4.dp)
                .testTag("sample-add-row"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A violet ring around a filled dot, scaled from a 28-unit grid.
            Canvas(Modifier.size(28.dp)) {
                // At the 28dp size one unit is 1dp, giving an 11dp ring with a 2.4dp stroke whose
                // outer edge sits at 12.2dp, inside the 14dp half-width.
                val u = size.width / 28f
                drawCircle(
                    color = violet,
                    radius = 11f * u,
                    center = center,
                    style = Stroke(width = 2.4f * u),
                )
                // No style is given, so the dot is a filled circle at the same centre.
                drawCircle(color = violet, radius = 4.5f * u, center = center)
            }
            Spacer(Modifier.size(14.dp))
            // The title and caption stack to the right of the icon, top-aligned with it by the
            // Row's Alignment.Top.
            Column {
                Text("Try with sample data", style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Three made-up accounts to look around. Nothing is saved or sent.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The slot holding the sample banner: full width with side and top insets, the banner centred
 * and capped at 720dp.
 */
@Composable
fun SampleBannerSlot(onExit: () -> Unit, modifier: Modifier = Modifier) {
    // The 16dp side padding is taken first, so on a 400dp-wide screen the banner can use at most
    // 368dp.
    Box(
        modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 6.dp, end = 16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the banner at 720dp, and TopCenter centres it when the slot is wider than
        // that.
        SampleBanner(onExit, Modifier.widthIn(max = 720.dp))
    }
}

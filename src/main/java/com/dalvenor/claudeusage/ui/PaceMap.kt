/*
 * Draws a pace map card that plots each entry on a 0–100 by 0–100 frame, with layers for figures,
 * trails and projections that can be switched on and off, text labels and a callout for the pinned
 * entry. PaceMapCard holds the layer chips, the map and a footer. It also checks the stored pin
 * against the current entries and turns each tap into a new pin and, when the rules say so, an
 * open. PaceMap builds a PaceMapScene for its size and inputs and paints it through drawMap on a
 * Canvas. It maps pointer taps to entry keys through PaceMapRules.hit and lays an invisible
 * accessibility target over each dot. drawMap paints from back to front: background tint, grid,
 * diagonal, words, empty message, trails, projections, leaders, dots, labels, then the callout;
 * when an entry is pinned, every other mark is drawn through a translucent layer.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvenor.claudeusage.data.MapLayers
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Marks other than the pinned one wash back to this alpha. */
const val MAP_DIM_ALPHA = 0.35f
/**
 * Alpha applied to ink for the seven-part grid lines drawn in drawMap.
 */
const val MAP_GRID_ALPHA = 0.10f

/** The colour a mark's figure wears: the figure tone, resolved against the bar colour. */
fun mapFigureColor(
    mode: PaceText.Mode,
    used: Double,
    elapsed: Double?,
    accent: Color,
    dark: Boolean,
    ink: Color
): Color {
    // The bar colour comes from the used share and the accent, and the tone chosen by the rules
    // for mode, used and elapsed is resolved against it.
    val bar = Palette.barColor(used, accent, dark)
    return Grammar.vsColor(PaceMapRules.figureTone(mode, used, elapsed), dark, ink, bar)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PaceMapCard(
    entries: List<PaceMapEntry>,
    foot: PaceMapRules.Foot,
    layers: MapLayers,
    onLayers: (MapLayers) -> Unit,
    mode: PaceText.Mode,
    plotHeight: Dp,
    pinned: String?,
    onPin: (String?) -> Unit,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The checked pin is used at once for drawing and taps, so a pin whose entry has gone stops
    // showing before onPin has reported back.
    val pin = PaceMapRules.keepPin(pinned, entries.map { it.key })
    // Drop a stored pin whose entry left this surface.
    LaunchedEffect(pinned, entries.map { it.key }) {
        // The effect runs again whenever the stored pin or the list of keys changes, and it only
        // reports a pin that differs from the stored one.
        if (pin != pinned) onPin(pin)
    }
    Card(modifier) {
        Column(Modifier.padding(16.dp)) {
            // The outer FlowRow lets the chip group wrap under the title when the width is too
            // narrow for both on one line.
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                Text("Pace map", style = MaterialTheme.typography.titleSmall)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each chip sends back a copy of layers with one flag changed; the caller owns
                    // the layer state and passes it back in.
                    MapChip("Figures", layers.figures) { onLayers(layers.copy(figures = it)) }
                    MapChip("Trails", layers.trails) { onLayers(layers.copy(trails = it)) }
                    MapChip("Projection", layers.projection) { onLayers(layers.copy(projection = it)) }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The map gets the checked pin rather than the stored one, so a pin whose entry has
            // gone draws no dimming and no callout.
            PaceMap(
                entries,
                layers,
                mode,
                foot.empty,
                pin,
                onTap = { key ->
                    val tap = PaceMapRules.tap(pin, key)
                    onPin(tap.pinned)
                    tap.open?.let { onOpen(it) }
                },
                modifier = Modifier.fillMaxWidth().height(plotHeight)
            )
            PaceMapFoot(foot)
        }
    }
}

/**
 * A toggle chip that is filled with faint ink when on and outlined when off; toggleable with
 * Role.Switch exposes the on and off state to accessibility services.
 */
@Composable
private fun MapChip(label: String, on: Boolean, onToggle: (Boolean) -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    val ink = MaterialTheme.colorScheme.onSurface
    Box(
        Modifier
            .heightIn(min = 32.dp)
            .clip(shape)
            .background(if (on) ink.copy(alpha = 0.13f) else Color.Transparent)
            .border(1.dp, if (on) Color.Transparent else MaterialTheme.colorScheme.outline, shape)
            .toggleable(value = on, role = Role.Switch, onValueChange = onToggle)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            modifier = Modifier.padding(vertical = 4.dp),
            fontSize = 12.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

/**
 * Footer text: the left text and, only when count is not null, a count on the right.
 */
@Composable
fun PaceMapFoot(foot: PaceMapRules.Foot, modifier: Modifier = Modifier) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // fill = false lets the left text shrink to make room for the count without stretching to
        // push the count away.
        Text(foot.left, Modifier.weight(1f, fill = false), color = muted, fontSize = 11.sp, maxLines = 2)
        foot.count?.let { count ->
            Spacer(Modifier.size(8.dp))
            Text(count, color = muted, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/**
 * Plots the entries and turns touch or accessibility clicks on a dot into onTap with that entry's
 * key.
 */
@Composable
fun PaceMap(
    entries: List<PaceMapEntry>,
    layers: MapLayers,
    mode: PaceText.Mode,
    empty: PaceMapRules.Empty?,
    pinned: String?,
    onTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val dark = appDark()
    val ink = MaterialTheme.colorScheme.onSurface
    val card = MaterialTheme.colorScheme.surfaceContainer
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val scale = density.density
    // The tap detector and semantics lambdas are not rebuilt on every recomposition, so they read
    // onTap through this state to always call the latest one.
    val tap by rememberUpdatedState(onTap)
    BoxWithConstraints(modifier) {
        // Width and height are the maximum constraints in pixels, which the scene uses to place
        // the frame and its labels.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // The scene is rebuilt only when one of these keys changes; pinned is not a key, so
        // pinning a dot reuses the existing layout.
        val scene = remember(entries, layers, mode, empty, dark, ink, w, h, density) {
            PaceMapScene.build(measurer, scale, w, h, entries, layers, mode, empty, ink, dark)
        }
        // Stays null when nothing is pinned or the pinned key has no item in the scene, and then
        // no callout is built.
        val selected = pinned?.let { key -> scene.items.firstOrNull { it.entry.key == key } }
        // The callout depends on the selected item, so it is rebuilt on a new pin without
        // rebuilding the scene.
        val callout = remember(scene, selected, mode, ink, dark) {
            selected?.let { PaceMapCallout.build(measurer, scene, it, mode, ink, dark) }
        }
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(scene.targets) {
                    detectTapGestures { at ->
                        PaceMapRules.hit(scene.targets, at.x, at.y, scale)?.let { tap(it) }
                    }
                }
                .semantics {
                    contentDescription = "Pace map"
                    // The state description is set only when nothing is plotted and an empty
                    // message exists, so a listener hears why the map is blank.
                    if (scene.items.isEmpty() && empty != null) {
                        stateDescription = "${empty.title}, ${empty.detail}"
                    }
                }
        ) {
            drawMap(scene, layers, mode, pinned, callout, ink, card, dark)
        }
        // Invisible 48dp targets over each dot, for TalkBack.
        val half = scale * PaceMapRules.TARGET_DP / 2f
        // Each box is centred on its dot: offset moves the box's corner up and left by half the
        // target size in pixels, so at density 2 a 48dp target is shifted by 48px.
        for (item in scene.items) {
            val e = item.entry
            // The spoken text uses the pace line when there is one and falls back to the plain
            // line.
            val spoken = PaceMapRules.spoken(
                e.name,
                PaceMapRules.figure(mode, e.usedPct, e.gonePct),
                e.paceLine?.text ?: e.plainLine,
                e.forecast
            )
            Box(
                Modifier
                    .offset {
                        IntOffset(
                            (item.point.x - half).roundToInt(),
                            (item.point.y - half).roundToInt()
                        )
                    }
                    .size(PaceMapRules.TARGET_DP.dp)
                    .semantics {
                        contentDescription = spoken
                        role = Role.Button
                        // The action label follows whether this entry is the current pin, and both
                        // tap paths go through the same handler.
                        onClick(if (pinned == e.key) "Open" else "Pin, again to open") {
                            tap(e.key)
                            // Returning true tells accessibility services that the click was
                            // handled.
                            true
                        }
                    }
            )
        }
    }
}

/**
 * A public entry point to the private drawMap, so other draw scopes can paint a prebuilt scene
 * with the same inputs.
 */
fun DrawScope.drawPaceMap(
    s: PaceMapScene,
    layers: MapLayers,
    mode: PaceText.Mode,
    pinned: String?,
    callout: PaceMapCallout?,
    ink: Color,
    card: Color,
    dark: Boolean
) = drawMap(s, layers, mode, pinned, callout, ink, card, dark)

/** Draws [block] through a layer at [alpha]; full alpha skips the layer. */
private fun DrawScope.withAlpha(alpha: Float, block: DrawScope.() -> Unit) {
    // At full alpha the block draws straight to the canvas and no offscreen layer is allocated.
    if (alpha >= 1f) {
        block()
        return
    }
    // Everything in the block is drawn into one layer and then faded as a whole, so overlapping
    // strokes of one mark do not darken where they cross; every save here is paired with the
    // restore below.
    drawContext.canvas.saveLayer(
        Rect(0f, 0f, size.width, size.height),
        Paint().apply { this.alpha = alpha }
    )
    block()
    drawContext.canvas.restore()
}

private fun DrawScope.drawMap(
    s: PaceMapScene,
    layers: MapLayers,
    mode: PaceText.Mode,
    pinned: String?,
    callout: PaceMapCallout?,
    ink: Color,
    card: Color,
    dark: Boolean
) {
    // The frame turns percent values from 0 to 100 into pixel x and y, and every position below
    // goes through it.
    val f = s.frame
    // Warning and danger colours are the palette's bar colours at 85 and 100 percent, with ink as
    // the accent.
    val warn = Palette.barColor(85.0, ink, dark)
    val danger = Palette.barColor(100.0, ink, dark)

    // Tint the over-pace half above the diagonal.
    val over = Path().apply {
        // The triangle with corners (0,0), (100,100) and (0,100) covers the points whose y percent
        // is above their x percent.
        moveTo(f.x(0.0), f.y(0.0))
        lineTo(f.x(100.0), f.y(100.0))
        lineTo(f.x(0.0), f.y(100.0))
        close()
    }
    drawPath(over, danger.copy(alpha = if (dark) 0.07f else 0.05f))

    val grid = ink.copy(alpha = MAP_GRID_ALPHA)
    // i runs from 1 to 6, placing six vertical and six horizontal lines at sevenths of the frame
    // (p is about 14.29, 28.57 and so on).
    for (i in 1 until 7) {
        val p = i * 100.0 / 7.0
        drawLine(grid, Offset(f.x(p), f.top), Offset(f.x(p), f.bottom), 1.dp.toPx())
        drawLine(grid, Offset(f.x(0.0), f.y(p)), Offset(f.x(100.0), f.y(p)), 1.dp.toPx())
    }
    // The horizontal lines at 0, 50 and 100 are drawn over the grid, with the zero line the
    // strongest.
    for (p in listOf(0.0, 50.0, 100.0)) {
        drawLine(
            ink.copy(alpha = if (p == 0.0) 0.35f else 0.12f),
            Offset(f.x(0.0), f.y(p)),
            Offset(f.x(100.0), f.y(p)),
            1.dp.toPx()
        )
    }

    // The even-pace diagonal.
    drawLine(
        warn,
        Offset(f.x(0.0), f.y(0.0)),
        Offset(f.x(100.0), f.y(100.0)),
        2.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.5.dp.toPx()))
    )

    // Words arrive from the scene already measured and positioned, so here they are only drawn.
    for (word in s.words) {
        drawText(word.layout, topLeft = word.at)
    }

    // The "even" label, rotated along the diagonal.
    val angle = Math.toDegrees(
        atan2((f.y(100.0) - f.y(0.0)).toDouble(), (f.x(100.0) - f.x(0.0)).toDouble())
    ).toFloat()
    // The angle is the diagonal's slope on screen in degrees; for example, a 300 by 200 pixel
    // frame whose y falls as the percent rises gives atan2(-200, 300), about -33.7°.
    val ex = f.x(s.evenAt.atPct)
    // The pivot sits 5dp off the diagonal, and the text is centred on it horizontally with its
    // bottom edge on the pivot, so after rotation it lies along the line.
    val ey = f.y(s.evenAt.atPct) - 5.dp.toPx()
    rotate(angle, Offset(ex, ey)) {
        drawText(
            s.even,
            topLeft = Offset(ex - s.even.size.width / 2f, ey - s.even.size.height)
        )
    }

    // The empty title and detail are right-aligned at x = 96%; the title ends at y = 26% and the
    // detail starts 1dp below that.
    s.empty?.let { (title, detail) ->
        val right = f.x(96.0)
        val mid = f.y(26.0)
        drawText(title, topLeft = Offset(right - title.size.width, mid - title.size.height))
        drawText(detail, topLeft = Offset(right - detail.size.width, mid + 1.dp.toPx()))
    }

    // With no pin every mark draws at full alpha; with a pin only the pinned entry stays full and
    // the rest use MAP_DIM_ALPHA.
    fun alphaOf(e: PaceMapEntry): Float =
        if (pinned != null && pinned != e.key) MAP_DIM_ALPHA else 1f

    if (layers.trails) {
        for (item in s.items) {
            val e = item.entry
            // Entries whose trail the rules reject are skipped, so no path is built for them.
            if (!PaceMapRules.hasTrail(e.trail)) continue
            withAlpha(alphaOf(e)) {
                val path = Path()
                // Trail points are (x, y) percent pairs; the first point starts the path and each
                // later point extends it.
                e.trail.forEachIndexed { i, (x, y) ->
                    if (i == 0) path.moveTo(f.x(x), f.y(y)) else path.lineTo(f.x(x), f.y(y))
                }
                drawPath(
                    path,
                    e.color.copy(alpha = 0.55f),
                    style = Stroke(1.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
                // The part of the trail returned by lastDay is drawn again, thicker and more
                // opaque, over the full trail; it needs at least two points to make a segment.
                val day = PaceMapRules.lastDay(e.trail, e.gonePct)
                if (day.size > 1) {
                    val recent = Path()
                    day.forEachIndexed { i, (x, y) ->
                        val atX = f.x(x)
                        val atY = f.y(y)
                        if (i == 0) recent.moveTo(atX, atY) else recent.lineTo(atX, atY)
                    }
                    drawPath(
                        recent,
                        e.color.copy(alpha = 0.9f),
                        style = Stroke(2.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                }
            }
        }
    }

    for (item in s.items) {
        // A projection is drawn only when the scene gave both a tail end and a projection for the
        // item.
        val tail = item.tailEnd ?: continue
        val end = item.projection ?: continue
        val e = item.entry
        withAlpha(alphaOf(e)) {
            val dash = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))
            // A projection that runs out keeps the entry colour for the first 45% of the line and
            // then fades to the danger colour at the tail.
            if (end.runsOut) {
                drawLine(
                    Brush.linearGradient(
                        0f to e.color.copy(alpha = 0.65f),
                        0.45f to e.color.copy(alpha = 0.65f),
                        1f to danger,
                        start = item.point,
                        end = tail
                    ),
                    item.point,
                    tail,
                    1.6.dp.toPx(),
                    pathEffect = dash
                )
            } else {
                drawLine(e.color.copy(alpha = 0.65f), item.point, tail, 1.6.dp.toPx(), pathEffect = dash)
            }
            // A filled disc in the card colour covers the dash under the end marker before the
            // ring is stroked on top of it.
            drawCircle(card, 3.5.dp.toPx(), tail)
            drawCircle(
                if (end.runsOut) danger else e.color,
                3.5.dp.toPx(),
                tail,
                style = Stroke(1.5.dp.toPx())
            )
        }
    }

    for (item in s.items) {
        // Only items whose placement has a leader get one, pointing from the dot to the label's
        // leader end.
        val leader = item.placement.leader ?: continue
        withAlpha(alphaOf(item.entry)) {
            val dx = (leader.endX - item.point.x).toFloat()
            val dy = (leader.endY - item.point.y).toFloat()
            // The length is kept at least 0.001 so the division below stays finite when the leader
            // end sits on the dot.
            val len = maxOf(hypot(dx, dy), 0.001f)
            // Start the leader just outside the dot.
            val start = Offset(
                item.point.x + 6.dp.toPx() * dx / len,
                item.point.y + 6.dp.toPx() * dy / len
            )
            drawLine(
                item.entry.color.copy(alpha = 0.55f),
                start,
                Offset(leader.endX.toFloat(), leader.endY.toFloat()),
                1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.5.dp.toPx(), 2.5.dp.toPx()))
            )
        }
    }

    // Dots are drawn after all trails, projections and leaders, so every line runs under every
    // dot.
    for (item in s.items) {
        withAlpha(alphaOf(item.entry)) {
            dot(item.entry, item.point, card)
        }
    }

    for (item in s.items) {
        // Labels come after the dots so no dot covers text, and a label is drawn only where the
        // placement gave it a box.
        val box = item.placement.box ?: continue
        withAlpha(alphaOf(item.entry)) {
            drawText(item.label, topLeft = Offset(box.x.toFloat(), box.y.toFloat()))
        }
    }

    // The callout is drawn last and is not dimmed, so it sits above every mark.
    callout?.let { drawCallout(it, card) }
}

/**
 * Paints the callout as a nearly opaque rounded card with an accent outline; the centre values are
 * y offsets from its top-left corner, used to centre each text row vertically.
 */
private fun DrawScope.drawCallout(c: PaceMapCallout, card: Color) {
    val r = 8.dp.toPx()
    val corner = CornerRadius(r, r)
    drawRoundRect(card.copy(alpha = 0.97f), c.topLeft, c.size, corner)
    drawRoundRect(
        c.accent.copy(alpha = 0.55f),
        c.topLeft,
        c.size,
        corner,
        style = Stroke(1.dp.toPx())
    )
    val x = c.topLeft.x
    val y = c.topLeft.y
    drawCircle(c.accent, 3.5.dp.toPx(), Offset(12.dp.toPx() + x, c.centreName + y))
    drawText(
        c.name,
        topLeft = Offset(20.dp.toPx() + x, c.centreName + y - c.name.size.height / 2f)
    )
    // The figure is right-aligned 9dp inside the card's right edge and shares the name's row.
    drawText(
        c.figure,
        topLeft = Offset(
            c.size.width + x - 9.dp.toPx() - c.figure.size.width,
            c.centreName + y - c.figure.size.height / 2f
        )
    )
    val line = c.line
    // centreLine must be set whenever line is, or the double-bang throws; the same holds for
    // centreForecast with forecast.
    if (line != null) {
        drawText(
            line,
            topLeft = Offset(9.dp.toPx() + x, c.centreLine!! + y - line.size.height / 2f)
        )
    }
    val forecast = c.forecast
    if (forecast != null) {
        drawText(
            forecast,
            topLeft = Offset(x + 9.dp.toPx(), y + c.centreForecast!! - forecast.size.height / 2f)
        )
    }
}

/** A mark's dot, ringed in the card colour; a spent entry gets a cross. */
private fun DrawScope.dot(e: PaceMapEntry, c: Offset, card: Color) {
    // density comes from the DrawScope, so r is 5.5dp in pixels; the card-coloured disc 2dp wider
    // is drawn first to make the ring.
    val r = density * 5.5f
    drawCircle(card, r + density * 2f, c)
    drawCircle(e.color, r, c)
    if (e.spent) {
        // The cross is a fixed near-black whatever the theme; each arm reaches 3dp from the centre
        // along both diagonals with a 1.8dp stroke.
        val cross = Color(0xFF121212)
        val k = density * 3f
        drawLine(cross, Offset(c.x - k, c.y - k), Offset(c.x + k, c.y + k), density * 1.8f)
        drawLine(cross, Offset(c.x + k, c.y - k), Offset(c.x - k, c.y + k), density * 1.8f)
    }
}

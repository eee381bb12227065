/*
 * Draws one window's usage chart on a Compose canvas and lets a touch pick a sample. The
 * composable keeps the selected sample time and the measured canvas size in state. It builds a
 * SparkGeometry from that size, and both the pointer handlers (through hitTest) and the drawing
 * use it. Drawing happens in layers: the over-pace wash, the grid and threshold lines, the pace
 * diagonal, the stamps, then the trace with its dots, the now line and the picked marker. The
 * stamps are drawn as text on the native canvas through an android Paint.
 */
package com.dalvenor.claudeusage.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntSize
import java.time.Instant

/** The sample nearest [at] along the chart's time axis (x across, y down), or null without samples. */
internal fun SparkGeometry.hit(at: Offset, samples: List<Pair<Long, Double>>): Pair<Long, Double>? =
    nearestSample(if (orientation == ChartOrientation.DOWN) at.y else at.x, samples)

/**
 * The live usage chart of one window, drawn by the share image's rules ([ChartBitmap][com.dalvenor.claudeusage.share.ChartBitmap]):
 * grid, even-pace diagonal, the usage line, the over-pace wash and the now column. A tap or a
 * long-press-drag selects a sample and labels its time and percent.
 */
@Composable
fun UsageSparkline(
    /** (epoch ms, percent) samples of the window. */
    samples: List<Pair<Long, Double>>,
    windowStartMs: Long,
    windowEndMs: Long,
    color: Color,
    accent: Color,
    dark: Boolean,
    use24h: Boolean,
    size: ChartSize,
    orientation: ChartOrientation,
    nowMs: Long = System.currentTimeMillis(),
) {
    // The geometry and the drawing helpers use density to turn dp into pixels.
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    // The selection is keyed on the samples list, so a new list clears it.
    val selectedAt = remember(samples) { mutableStateOf<Long?>(null) }
    // The tap handler and the long-press drag handler both receive this flag.
    val longPressFired = remember { mutableStateOf(false) }
    // This is the canvas size measured by onSizeChanged. hitTest needs it because pointer handlers
    // have no draw size. It stays zero until the first layout.
    var box by remember { mutableStateOf(IntSize.Zero) }
    // Hit tests and drawing pass the same window, orientation and linesOnly arguments, so a touch
    // maps to the point that is drawn.
    fun geo(w: Float, h: Float) =
        SparkGeometry(w, h, density, windowStartMs, windowEndMs, orientation, size.linesOnly)
    // box is read when the lambda runs, not when it is created.
    val hitTest = { at: Offset -> geo(box.width.toFloat(), box.height.toFloat()).hit(at, samples) }
    Column(Modifier.fillMaxWidth()) {
        // The sample is found again by its exact timestamp, so a selected time that is no longer
        // in samples shows no label.
        val picked = samples.firstOrNull { it.first == selectedAt.value }
        // v.toInt() truncates, so 87.9 shows as "87%".
        picked?.let { (ms, v) ->
            Text("${Fmt.dayTime(Instant.ofEpochMilli(ms), use24h)} · ${v.toInt()}%", style = MaterialTheme.typography.labelSmall)
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The pointer handlers are keyed on samples, box and orientation. Each change restarts
            // them, so they capture a fresh hitTest instead of one built for an old size or list.
            Canvas(
                Modifier.fillMaxWidth()
                    .height(chartHeight(LocalWindowWidth.current, LocalWindowHeight.current, size))
                    .onSizeChanged { box = it }
                    // Outermost, so it sees the release last: consuming it keeps the card's own
                    // click (expand / collapse) from firing on a tap into the chart.
                    .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(false); waitForUpOrCancellation()?.consume() } }
                    .pointerInput(samples, box, orientation) { awaitEachGesture { awaitTapSelection(longPressFired, hitTest, selectedAt) } }
                    .pointerInput(samples, box, orientation, block = UsageSparklineTouchDragHandler(longPressFired, haptics, hitTest, selectedAt)),
            ) {
                // The geometry is rebuilt from the real draw size, and nothing is drawn unless it
                // reports usable.
                val g = geo(this.size.width, this.size.height)
                if (g.usable) drawSpark(g, samples, windowStartMs, windowEndMs, color, accent, dark, nowMs, picked, !size.linesOnly)
            }
            // A single sample can't form a line.
            if (samples.size < 2) Text("Not enough history in this window yet", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The paint order is fixed: each later layer covers the earlier ones. A list of fewer than two
 * samples still gets the wash, the grid and the stamps, but no trace.
 */
private fun DrawScope.drawSpark(
    geo: SparkGeometry, samples: List<Pair<Long, Double>>, startMs: Long, endMs: Long,
    color: Color, accent: Color, dark: Boolean, nowMs: Long, picked: Pair<Long, Double>?, labels: Boolean,
) {
    // This converts dp to px with the DrawScope's density.
    fun Float.dp() = this * density
    val ink = Color(if (dark) 0xFFF2F2F4 else 0xFF1D1D1F)
    val faint = ink.copy(alpha = 0.55f)
    // The probe levels select colours from Palette.barColor. 85 gives the accent, 95 gives amber,
    // and 100 gives the over colour.
    val calm = Palette.barColor(85.0, accent, dark)
    val hot = Palette.barColor(100.0, accent, dark)
    // Both the stroke width and the dash lengths are given in dp and scaled here.
    fun line(ends: Pair<Offset, Offset>, c: Color, w: Float, dash: FloatArray? = null) =
        drawLine(c, ends.first, ends.second, w.dp(), pathEffect = dash?.let { PathEffect.dashPathEffect(it.map { d -> d.dp() }.toFloatArray()) })
    // The wash first, so grid, diagonal and trace paint over it.
    val last = samples.lastOrNull()
    // The wash depends only on the last sample compared with the even-pace percent at that
    // sample's time.
    if (last != null && abovePaceWash(last.second, evenPacePercent(last.first, startMs, endMs))) {
        // This is the triangle above the pace diagonal: from (start, 0%) to (end, 100%) to (start,
        // 100%).
        val wash = Path().apply {
            geo.point(startMs, 0.0).let { moveTo(it.x, it.y) }
            geo.point(endMs, 100.0).let { lineTo(it.x, it.y) }
            geo.point(startMs, 100.0).let { lineTo(it.x, it.y) }
            close()
        }
        drawPath(wash, hot.copy(alpha = if (dark) 0.10f else 0.07f))
    }
    // The column count comes from the window span.
    val spanMs = endMs - startMs
    val columns = DayGrid.columns(spanMs)
    // Indices 1 until columns give columns − 1 inner lines, so the plot edges get no grid line.
    for (i in 1 until columns) line(geo.timeLine(DayGrid.verticalAt(startMs, spanMs, i, columns)), faint.copy(alpha = 0.13f), 1f)
    for (v in DayGrid.horizontals(columns)) line(geo.valueLine(v), faint.copy(alpha = 0.13f), 1f)
    // These are dashed limit lines: 100% in the over colour, 90% in amber and 80% in the accent.
    for ((v, c) in listOf(100.0 to hot, 90.0 to Palette.barColor(95.0, accent, dark), 80.0 to calm)) {
        line(geo.valueLine(v), c.copy(alpha = 0.32f), 1f, floatArrayOf(2f, 3f))
    }
    // The even-pace diagonal runs from 0% at the window start to 100% at its end.
    line(geo.point(startMs, 0.0) to geo.point(endMs, 100.0), calm.copy(alpha = 0.9f), 2f, floatArrayOf(4f, 2.5f))
    line(geo.valueLine(0.0), faint.copy(alpha = 0.18f), 1f)
    // The now column falls back to nowMs when there are no samples.
    val nowAt = chartNowMs(nowMs, startMs, endMs, last?.first ?: nowMs)
    // Stamps appear only when labels are on and the orientation is ACROSS.
    if (labels && geo.orientation == ChartOrientation.ACROSS) drawStamps(geo, startMs, endMs, nowAt, faint, ink)
    // One sample cannot form a trace, so drawing stops here. The composable shows its own notice
    // in that case.
    if (samples.size < 2) return
    val trace = Path()
    samples.forEachIndexed { i, (ms, v) -> geo.point(ms, v).let { if (i == 0) trace.moveTo(it.x, it.y) else trace.lineTo(it.x, it.y) } }
    drawPath(trace, color, style = Stroke(2.5f.dp(), cap = StrokeCap.Round))
    // Every sample except the last gets a small dot, and the last gets the larger dot below.
    samples.dropLast(1).forEach { (ms, v) -> drawCircle(color, 2.2f.dp(), geo.point(ms, v)) }
    line(geo.timeLine(nowAt), faint.copy(alpha = 0.28f), 1f)
    // last is non-null here, because at least two samples passed the check above.
    drawCircle(color, 4.5f.dp(), geo.point(last!!.first, last.second))
    // The picked sample gets a time line across the plot and a ring drawn in ink.
    picked?.let { (ms, v) ->
        line(geo.timeLine(ms), ink.copy(alpha = 0.5f), 1f)
        drawCircle(ink, 5.5f.dp(), geo.point(ms, v), style = Stroke(1.8f.dp()))
    }
}

/** The start and end stamps (a clock for windows up to 12 h, else a date) and the column ordinals, now bold. */
private fun DrawScope.drawStamps(geo: SparkGeometry, startMs: Long, endMs: Long, nowAt: Long, faint: Color, ink: Color) {
    // The Paint is set up in px. The widths passed to DayGrid are converted back to dp.
    fun Float.dp() = this * density
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9.5f.dp(); color = faint.toArgb() }
    val spanMs = endMs - startMs
    // A window of up to 12 h (12 × 3,600,000 ms) uses a 12-hour clock such as "2:05 PM". A longer
    // one uses "3 Mar", so a 5-hour session shows clocks and a week shows dates.
    fun stamp(ms: Long) = Instant.ofEpochMilli(ms).let { if (spanMs <= 12L * 3_600_000) Fmt.timeOnly(it, false) else Fmt.dayMonth(it) }
    // The baseline sits one text height plus 2 dp below the plot.
    val baseline = geo.plotBottom + text.textSize + 2f.dp()
    val (s, e) = stamp(startMs) to stamp(endMs)
    val columns = DayGrid.columns(spanMs)
    // The plot width and both stamp widths are passed in dp, along with a width measurer and the
    // column that holds now.
    val ordinals = DayGrid.ordinals(
        columns, geo.plotRight / density, text.measureText(s) / density, text.measureText(e) / density,
        { str -> text.measureText(str) / density }, null, 0f, DayGrid.nowColumn(startMs, spanMs, nowAt, columns),
    )
    drawIntoCanvas { cv ->
        val c = cv.nativeCanvas
        // The start stamp is left-aligned at x 0. The end stamp is measured so that it ends at
        // plotRight.
        c.drawText(s, 0f, baseline, text)
        c.drawText(e, geo.plotRight - text.measureText(e), baseline, text)
        // The alignment is switched only after both stamps are drawn, because the same Paint is
        // mutated.
        text.textAlign = Paint.Align.CENTER
        for (o in ordinals.filter { it.drawn }) {
            // Bold and colour are set again for each ordinal, since the Paint carries them over
            // between iterations.
            text.isFakeBoldText = o.bold
            text.color = (if (o.bold) ink.copy(alpha = 0.95f) else faint).toArgb()
            // centreX is in dp and is scaled back to px here.
            c.drawText(o.text, o.centreX * density, baseline, text)
        }
    }
}

/*
 * Renders the usage chart into a new ARGB bitmap for the share card, using the same SparkGeometry
 * mapping from time and percent to pixels as the live chart. One call paints back to front: the
 * above-pace wash, the grid, the dashed threshold levels and pace diagonal, the axis stamps and
 * column labels, then the sample trace with its current-reading and projection labels. The ceiling
 * labels come last so they sit over everything else. The Paint objects are shared across these
 * steps, so each step sets its own colour, width, dash, alignment and size before drawing.
 */
package com.dalvenor.claudeusage.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import com.dalvenor.claudeusage.ui.DayGrid
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.SparkGeometry
import com.dalvenor.claudeusage.ui.abovePaceWash
import com.dalvenor.claudeusage.ui.chartNowMs
import com.dalvenor.claudeusage.ui.evenPacePercent
import java.time.Instant

/**
 * The usage chart, drawn offscreen as a [Bitmap] for the share card.
 *
 * The coordinate space comes from the same [SparkGeometry] the live chart uses.
 */
object ChartBitmap {
    /**
     * Returns a bitmap of exactly w by h pixels in every case. If SparkGeometry reports it is not
     * usable, the bitmap is returned with nothing drawn. Lengths are given in dp and multiplied by
     * density; for example, 2.5 dp at density 2 is a 5 px stroke.
     */
    fun draw(
        widthPx: Int,
        heightPx: Int,
        density: Float,
        /** (epoch ms, percent) samples. */
        samples: List<Pair<Long, Double>>,
        windowStartMs: Long,
        windowEndMs: Long,
        /** Optional projected endpoint, same coordinate space. */
        projectedEnd: Pair<Long, Double>?,
        color: Color,
        accent: Color,
        dark: Boolean,
        /** Card background colour, used behind labels as a halo. */
        cardArgb: Int,
        nowMs: Long,
    ): Bitmap {
        // Bitmap.createBitmap throws for a width or height of zero or less, so both are raised to
        // at least 1.
        val w = widthPx.coerceAtLeast(1)
        val h = heightPx.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val composeDensity = Density(density)

        val geo = SparkGeometry(w.toFloat(), h.toFloat(), composeDensity, windowStartMs, windowEndMs)
        if (!geo.usable) return bmp

        val ink = Color(if (dark) 0xFFF2F2F4 else 0xFF1D1D1F)
        val faint = ink.copy(alpha = 0.55f)

        // Samples the bar palette at 85, 95 and 100 percent to get the three tones used for the
        // 80, 90 and 100 percent levels.
        val calm = Palette.barColor(85.0, accent, dark)
        val amber = Palette.barColor(95.0, accent, dark)
        val hot = Palette.barColor(100.0, accent, dark)
        fun argb(color: Color) = color.toArgb()

        // Reusable paints -- the draw calls are confined to this frame.
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 9.5f * density
            typeface = Typeface.DEFAULT
        }
        // The card, not the screen, is what shows behind the labels.
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; this.color = cardArgb }

        // Formats a window end as a time for short windows or as a day and month for longer ones.
        fun stamp(shortLabels: Boolean, ms: Long): String {
            val instant = Instant.ofEpochMilli(ms)
            return if (shortLabels) Fmt.timeOnly(instant, false) else Fmt.dayMonth(instant)
        }

        // Above-pace wash: the triangle over the even-pace diagonal.
        val lastSample = samples.lastOrNull()
        // The wash appears only when abovePaceWash accepts the latest reading against the
        // even-pace percent at that reading's time. The path runs from bottom-left (0 percent) to
        // top-right (100 percent) to top-left, which fills the region above the diagonal.
        if (lastSample != null && abovePaceWash(lastSample.second, evenPacePercent(lastSample.first, windowStartMs, windowEndMs))) {
            val wash = Path().apply {
                moveTo(0f, geo.y(0.0))
                lineTo(geo.plotRight, geo.y(100.0))
                lineTo(0f, geo.y(100.0))
                close()
            }
            fill.color = argb(hot.copy(alpha = if (dark) 0.10f else 0.07f))
            c.drawPath(wash, fill)
        }
        val windowMs = windowEndMs - windowStartMs
        val columns = DayGrid.columns(windowMs)
        stroke.color = argb(faint.copy(alpha = 0.13f))
        stroke.strokeWidth = 1f * density
        stroke.pathEffect = null
        // Only interior verticals are drawn, so 4 columns give 3 lines and the plot edges stay
        // bare.
        for (i in 1 until columns) {
            val x = geo.x(DayGrid.verticalAt(windowStartMs, windowMs, i, columns))
            c.drawLine(x, geo.plotTop, x, geo.plotBottom, stroke)
        }
        for (v in DayGrid.horizontals(columns)) {
            c.drawLine(0f, geo.y(v), geo.plotRight, geo.y(v), stroke)
        }
        // Dashed threshold levels at 100 / 90 / 80 %.
        val thresholds = listOf(100.0 to hot, 90.0 to amber, 80.0 to calm)
        // Colour, width and dash are all set inside the loop, because later steps change the same
        // stroke paint.
        for ((v, color) in thresholds) {
            stroke.color = argb(color.copy(alpha = 0.32f))
            stroke.strokeWidth = 1f * density
            stroke.pathEffect = DashPathEffect(floatArrayOf(2f * density, 3f * density), 0f)
            c.drawLine(0f, geo.y(v), geo.plotRight, geo.y(v), stroke)
        }
        // The even-pace diagonal.
        stroke.color = argb(calm.copy(alpha = 0.9f))
        stroke.strokeWidth = 2f * density
        stroke.pathEffect = DashPathEffect(floatArrayOf(4f * density, 2.5f * density), 0f)
        c.drawLine(0f, geo.y(0.0), geo.plotRight, geo.y(100.0), stroke)
        // Clears the dash so the baseline and the trace are drawn solid.
        stroke.pathEffect = null
        // Baseline rule.
        stroke.color = argb(faint.copy(alpha = 0.18f))
        stroke.strokeWidth = 1f * density
        c.drawLine(0f, geo.plotBottom, geo.plotRight, geo.plotBottom, stroke)
        // Windows of 12 h or less stamp their ends with a time, longer ones with a date.
        val shortLabels = windowMs <= 12L * 60 * 60 * 1000
        text.color = argb(faint)
        // Labels sit one text height plus 2 dp below the plot. At density 2 the text size is 19
        // px, so the baseline is plotBottom + 23.
        val labelBaseline = geo.plotBottom + text.textSize + 2f * density
        val startStamp = stamp(shortLabels, windowStartMs)
        val endStamp = stamp(shortLabels, windowEndMs)
        c.drawText(startStamp, 0f, labelBaseline, text)
        // Alignment is still LEFT here, so the end stamp is right-aligned by subtracting its
        // measured width from plotRight.
        c.drawText(
            endStamp,
            geo.plotRight - text.measureText(endStamp), labelBaseline,
            text,
        )

        // Column labels between the end stamps, measured in dp.
        val clipRightDp = geo.plotRight / density
        val startStampWDp = text.measureText(startStamp) / density
        val endStampWDp = text.measureText(endStamp) / density
        // With no samples, nowMs stands in for the last sample time.
        val nowColumn = DayGrid.nowColumn(
            windowStartMs, windowMs, chartNowMs(nowMs, windowStartMs, windowEndMs, samples.lastOrNull()?.first ?: nowMs), columns,
        )
        val ordinals = DayGrid.ordinals(
            columns, clipRightDp, startStampWDp, endStampWDp,
            { str: String -> text.measureText(str) / density },
            null, 0f, nowColumn,
        )
        // Ordinal labels are centred on their columns. Alignment, bold and colour are reset
        // afterwards because the later labels are placed from their left edge.
        text.textAlign = Paint.Align.CENTER
        for (s in ordinals) {
            if (!s.drawn) continue
            text.isFakeBoldText = s.bold
            text.color = argb(if (s.bold) ink.copy(alpha = 0.95f) else faint)
            c.drawText(s.text, s.centreX * density, labelBaseline, text)
        }
        text.textAlign = Paint.Align.LEFT
        text.isFakeBoldText = false
        text.color = argb(faint)

        // A trace needs at least two points. With fewer, a centred message replaces the trace, the
        // now line and all the reading labels.
        if (samples.size >= 2) {
            stroke.color = argb(color); stroke.strokeWidth = 2.5f * density; stroke.strokeCap = Paint.Cap.ROUND
            val path = Path()
            samples.forEachIndexed { i, (ms, v) ->
                if (i == 0) path.moveTo(geo.x(ms), geo.y(v)) else path.lineTo(geo.x(ms), geo.y(v))
            }
            c.drawPath(path, stroke)

            // Dots on every sample but the last, which gets its own marker below.
            fill.color = argb(color)
            samples.dropLast(1).forEach { (ms, v) -> c.drawCircle(geo.x(ms), geo.y(v), 2.2f * density, fill) }

            val (lastMs, lastPct) = samples.last()
            val lastX = geo.x(lastMs)
            // The now line uses chartNowMs with the last sample time, which can differ from the
            // raw nowMs.
            val nowX = geo.x(chartNowMs(nowMs, windowStartMs, windowEndMs, lastMs))
            // The "now" line.
            stroke.color = argb(faint.copy(alpha = 0.28f))
            stroke.strokeWidth = 1f * density
            c.drawLine(nowX, geo.plotTop, nowX, geo.plotBottom, stroke)

            text.textSize = 11f * density
            text.isFakeBoldText = true
            // toInt truncates, so 87.9 is shown as 87%.
            val pctLabel = "${lastPct.toInt()}%"
            val lw = text.measureText(pctLabel)
            val lastY = geo.y(lastPct)
            // High readings put the % below the dot so it doesn't clip off the top.
            val high = lastY < geo.plotTop + (geo.plotBottom - geo.plotTop) / 3f
            // A high reading puts the label to the right of the dot, held at least 30 dp short of
            // plotRight. A low reading puts it to the left, held at or after x 0.
            val lx = if (high) {
                (lastX + 8f * density).coerceAtMost(geo.plotRight - lw - 30f * density)
            } else {
                (lastX - lw - 6f * density).coerceAtLeast(0f)
            }
            // The clamp keeps the text below the bitmap top and at least 2 dp above the baseline
            // rule.
            val ly = (if (high) lastY + 6f * density + text.textSize else lastY - 6f * density)
                .coerceIn(text.textSize, geo.plotBottom - 2f * density)
            // This box approximates the current reading's label bounds and is used only to test
            // for overlap with the projection label.
            val nowBox = RectF(lx, ly - text.textSize, lx + lw, ly + 2f * density)

            if (projectedEnd != null) {
                val (projMs, projPct) = projectedEnd
                // A projection at or before the last sample is ignored entirely.
                if (projMs > lastMs) {
                    val projX = geo.x(projMs)
                    val projY = geo.y(projPct)
                    stroke.color = argb(color.copy(alpha = 0.65f)); stroke.strokeWidth = 2.5f * density
                    stroke.pathEffect = DashPathEffect(floatArrayOf(3f * density, 3.5f * density), 0f)
                    c.drawLine(lastX, geo.y(lastPct), projX, projY, stroke)
                    stroke.pathEffect = null
                    stroke.color = argb(color.copy(alpha = 0.8f)); stroke.strokeWidth = 1.8f * density
                    c.drawCircle(projX, projY, 4f * density, stroke)
                    text.color = argb(faint); text.isFakeBoldText = false; text.textSize = 9.5f * density
                    val pLabel = "~${projPct.toInt()}%"
                    val pw = text.measureText(pLabel)
                    // The projection label is capped 30 dp short of the right edge and then
                    // floored at 0. The floor wins if the two conflict.
                    val pLabelX = (projX + 6f * density).coerceAtMost(geo.plotRight - pw - 30f * density).coerceAtLeast(0f)
                    val pLabelY = (6f * density + projY + text.textSize).coerceAtMost(geo.plotBottom - 2f * density)
                    val pBox = RectF(pLabelX, pLabelY - text.textSize, pLabelX + pw, pLabelY + 2f * density)
                    // The projection label gives way when it would overlap the current reading's label.
                    if (!projectionYields(pBox, nowBox, 2f * density)) {
                        haloed(c, text, pLabel, pLabelX, pLabelY, cardPaint, 2f * density)
                    }
                }
            }

            // The final dot and its label are drawn after the projection, so they paint over the
            // dashed segment.
            fill.color = argb(color)
            c.drawCircle(lastX, geo.y(lastPct), 4.5f * density, fill)
            text.color = argb(ink); text.textSize = 11f * density; text.isFakeBoldText = true
            haloed(c, text, pctLabel, lx, ly, cardPaint, 2f * density)
        } else {
            text.color = argb(faint); text.textSize = 11f * density
            val noHistory = "Not enough history in this window yet"
            // The message is centred across the plot width, with its baseline at the plot's
            // vertical middle.
            haloed(c, text, noHistory, (geo.plotRight - text.measureText(noHistory)) / 2f,
                (geo.plotTop + geo.plotBottom) / 2f, cardPaint, 2f * density)
        }

        // Ceiling labels after the trace so they punch over the dashes.
        text.isFakeBoldText = false
        text.textSize = 9f * density
        val labelPad = 2f * density
        val fm = text.fontMetrics
        // This pass paints every background plate first, and the next loop paints the text. That
        // order stops one level's plate from covering another level's text.
        val levels = thresholds.map { (v, color) ->
            val lvl = "${v.toInt()}%"
            val lvlW = text.measureText(lvl)
            val lvlX = geo.plotRight - 3f * density - lvlW
            // Sit just above the line; clamp so the 100 % label stays inside the top.
            val lvlY = (geo.y(v) - 1.5f * density).coerceAtLeast(-fm.ascent)
            // The plate covers 80 percent of the ascent above the baseline and half of the descent
            // below it.
            val bgTop = fm.ascent * 0.8f + lvlY
            val bgBot = fm.descent * 0.5f + lvlY
            c.drawRect(RectF(lvlX - labelPad, bgTop, lvlW + lvlX + labelPad, bgBot), cardPaint)
            Triple(lvl, lvlX to lvlY, color)
        }
        levels.forEach { (lvl, pos, color) ->
            text.color = argb(color.copy(alpha = 0.85f))
            c.drawText(lvl, pos.first, pos.second, text)
        }
        return bmp
    }

    /** True when [projection], grown by [pad], overlaps [now]. */
    internal fun projectionYields(projection: RectF, now: RectF, pad: Float): Boolean {
        val grown = RectF(projection)
        grown.inset(-pad, -pad)
        return RectF.intersects(grown, now)
    }

    /** Paint [s] over a [halo] plate so trace lines do not pass through it. */
    private fun haloed(c: Canvas, text: Paint, s: String, x: Float, baseline: Float, halo: Paint, pad: Float) {
        // The plate is measured from x as the left edge, which holds only while the paint is
        // LEFT-aligned. It is sized the same way as the ceiling-label plates.
        val m = text.fontMetrics
        c.drawRect(
            RectF(x - pad, m.ascent * 0.8f + baseline, text.measureText(s) + x + pad, m.descent * 0.5f + baseline),
            halo,
        )
        c.drawText(s, x, baseline, text)
    }
}

package com.dalvenor.claudeusage.ui

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Paints the full usage ring: a background track, the usage arc, and the optional room hatch,
 * projection, over-pace arc, end mark and time tick on top of it. */
object GrammarRing {

    /** Which ring variant to paint: a normal reading, a grey track only, or a crossed-out ring. */
    enum class State { NORMAL, GREY, NOT_APPLICABLE }

    // Opacities of the ring's elements.
    private const val TRACK_A = 0.16f       // background track behind the progress arc
    private const val GREY_TRACK_A = 0.22f  // track behind a grey or not-applicable ring
    private const val ROOM_A = 0.60f        // room hatch between the usage end and the time tick
    private const val PROJ_A = 0.75f        // projection arc (the predicted landing point)
    private const val CROSS_A = 0.45f       // not-applicable cross mark
    private const val TICK_A = 0.90f        // "you are here" time tick
    private const val MIN_FILL = 0.09f      // min fill fraction for any positive reading

    /** Band thickness in dp: relatively thinner on small faces, never below 3dp. */
    fun bandDp(sizeDp: Float): Float = maxOf(3f, sizeDp * (if (sizeDp <= 48f) 0.10f else 0.13f))

    /** Inner bore (hole) radius in dp — the space inside the band. Must match [paint]'s geometry
     * or the figure would sit over the band. */
    fun boreDp(sizeDp: Float): Float = sizeDp * 0.39f - bandDp(sizeDp) / 2f

    /** The figure's font size in dp: relatively larger on small faces, and smaller for texts of
     * four or more characters. */
    fun figureDp(sizeDp: Float, text: String): Float {
        val small = sizeDp <= 48f
        val budget = if (text.length >= 4) {
            if (small) 0.24f else 0.21f
        } else {
            if (small) 0.29f else 0.25f
        }
        return sizeDp * budget
    }

    /** Shrink a one-line figure so it clears the bore: the farthest glyph corner from the centre
     * is taken at (width/2, 0.36·figure), kept 1.5dp inside the bore. */
    fun fitFigure(sizeDp: Float, figureDp: Float, textWidthDp: Float): Float {
        val bore = boreDp(sizeDp)
        val reach = hypot(textWidthDp / 2f, 0.36f * figureDp)
        // Example: size 100dp gives a bore of 32.5 and a limit of 31. A 25dp figure that is 60dp
        // wide reaches hypot(30, 9) ≈ 31.3, so it shrinks to about 24.75dp.
        return if (reach > bore - 1.5f) figureDp * (bore - 1.5f) / reach else figureDp
    }

    /** Loud once usage is above 90%. */
    fun loud(pct: Double?): Boolean = pct != null && pct > 90.0

    /** Paint one full ring into [canvas] (square bounds at [left],[top], side [sizePx]) */
    fun paint(
        canvas: Canvas,
        left: Float,
        top: Float,
        sizePx: Float,
        density: Float,
        pct: Double?,
        elapsed: Double?,
        accent: Color,
        dark: Boolean,
        state: State = State.NORMAL,
        endMark: UsageEndMark = UsageEndMark.DEFAULT,
        showOverPace: Boolean = true,
        surface: Color? = null,
        projectionPct: Double? = null,
        room: Boolean = true,
    ) {
        val sizeDp = sizePx / density
        val band = bandDp(sizeDp) * density
        // The band is stroked centred on this radius, so its inner edge sits at 0.39·size −
        // band/2, which is what boreDp returns.
        val radius = sizePx * 0.39f
        val cx = left + sizePx / 2f
        val cy = top + sizePx / 2f
        val ink = Grammar.ink(dark)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val oval = { r: Float -> RectF(cx - r, cy - r, cx + r, cy + r) }

        fun fullTrack(alpha: Float, width: Float = band) {
            paint.strokeWidth = width
            paint.color = ink.copy(alpha = alpha).toArgb()
            canvas.drawCircle(cx, cy, radius, paint)
        }

        fullTrack(if (state == State.NORMAL) TRACK_A else GREY_TRACK_A)

        if (state == State.NOT_APPLICABLE) {
            // a cross: this ring has no reading to show
            val arm = sizePx * 0.12f
            paint.strokeWidth = maxOf(1.5f, sizeDp / 28f) * density
            paint.strokeCap = Paint.Cap.ROUND
            paint.color = ink.copy(alpha = CROSS_A).toArgb()
            canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, paint)
            canvas.drawLine(cx + arm, cy - arm, cx - arm, cy + arm, paint)
            return
        }
        if (state == State.GREY) return
        if (pct == null) return

        // Positive readings are shown at least 9% full and capped at full: pct 2 gives 0.09, pct
        // 150 gives 1.0, pct 0 or below gives no arc.
        val fill = if (pct <= 0.0) 0f else max(min(pct, 100.0).toFloat() / 100f, MIN_FILL)
        val elapsedFrac = elapsed?.let { (it / 100.0).toFloat().coerceIn(0f, 1f) }
        val usageColor = Palette.barColor(pct, accent, dark)
        // over pace: usage is more than 3 points ahead of the elapsed time
        val overPaceArc = showOverPace && elapsedFrac != null && elapsed != null && pct > elapsed + 3.0
        // The over-pace arc ends with a butt cap, so a round cap here would poke out past it in
        // the usage colour.
        val endRound = endMark == UsageEndMark.ROUND && !overPaceArc

        // the usage arc, with a round cap only when the end mark asks for it and no over-pace
        // arc is drawn
        if (fill > 0f) {
            paint.strokeWidth = band
            paint.color = usageColor.toArgb()
            paint.strokeCap = if (endRound) Paint.Cap.ROUND else Paint.Cap.BUTT
            // The sweep stops just short of 360° (about 359.96°), so a full reading still ends at
            // the top.
            canvas.drawArc(oval(radius), -90f, 360f * min(fill, 0.9999f), false, paint)
        }
        // usage below elapsed time: hatched dashes from the end of the usage arc (past its round
        // cap) to the time tick, in the accent colour
        if (room && elapsedFrac != null && elapsed != null && pct < elapsed && sizeDp >= 28f) {
            // Moves the start past the round cap by converting half the band into a fraction of
            // the circumference: band 10px on radius 50px gives 5 / 314.2 ≈ 0.016.
            val roomStart = fill + if (endRound && fill > 0f) (band / 2f) / (2f * PI * radius).toFloat() else 0f
            // Gaps under 1% of the ring are skipped instead of drawing a sliver.
            if (elapsedFrac - roomStart > 0.01f) {
                val dash = max(1.0f, sizeDp / 60f) * density
                // Both radii are inset by half a dash width, so the dashed outline stays inside
                // the band.
                val rOuter = radius + band / 2f - dash / 2f
                val rInner = radius - band / 2f + dash / 2f
                val dashLen = max(1.6f, sizeDp / 26f) * density
                val start = -90f + roomStart * 360f
                val tick = PI * 2 * elapsedFrac
                // The outline runs forward along the outer edge, goes in at the tick and comes
                // back along the inner edge.
                val path = Path().apply {
                    arcTo(oval(rOuter), start, (elapsedFrac - roomStart) * 360f, true)
                    // Angles run clockwise from twelve o'clock, so x uses sin and y uses −cos.
                    lineTo(cx + rInner * sin(tick).toFloat(), cy - rInner * cos(tick).toFloat())
                    arcTo(RectF(cx - rInner, cy - rInner, cx + rInner, cy + rInner),
                        -90f + elapsedFrac * 360f, -(elapsedFrac - roomStart) * 360f, false)
                }
                val roomPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = dash
                    color = accent.copy(alpha = ROOM_A).toArgb()
                    pathEffect = DashPathEffect(floatArrayOf(dashLen, dashLen * 0.75f), 0f)
                }
                canvas.drawPath(path, roomPaint)
            }
        }

        // PROJECTION — the predicted landing point as a thin dotted extension of the band in the
        // band's colour, starting just past the fill.
        if (projectionPct != null && projectionPct / 100.0 > fill) {
            // The 3% gap keeps the dots clear of the usage arc's end.
            val projStart = fill + 0.03f
            val projEnd = min(projectionPct, 100.0).toFloat() / 100f
            if (projEnd > projStart) {
                val proj = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = band * 0.40f; strokeCap = Paint.Cap.ROUND
                    color = usageColor.copy(alpha = PROJ_A).toArgb()
                    // A near-zero dash with round caps draws dots spaced 0.8 band apart.
                    pathEffect = DashPathEffect(floatArrayOf(0.1f, band * 0.8f), 0f)
                }
                canvas.drawArc(oval(radius), -90f + projStart * 360f, (projEnd - projStart) * 360f, false, proj)
            }
        }

        // over pace: the part of the usage arc beyond the time tick, in the full-usage colour
        if (overPaceArc && elapsedFrac != null) {
            paint.strokeWidth = band
            paint.strokeCap = Paint.Cap.BUTT
            paint.color = Palette.barColor(100.0, accent, dark).toArgb()
            canvas.drawArc(oval(radius), -90f + elapsedFrac * 360f,
                (min(fill, 0.9999f) - elapsedFrac) * 360f, false, paint)
        }

        // END MARK — a short line across the end of the usage arc, cut out of the ring first
        // (surface-coloured, or cleared when no surface is given) and then drawn on top.
        Grammar.endMarkColor(endMark, pct, elapsed, usageColor, dark)?.let { markColor ->
            if (fill > 0f) {
                val angle = PI * 2 * fill
                // The mark reaches 0.85 band each side of the centreline, so it overhangs both
                // band edges.
                val tickHalf = band * 0.85f
                val rIn = radius - tickHalf; val rOut = radius + tickHalf
                val tickW = max(1.3f, sizeDp / 40f) * density
                fun ringRay(r: Float) = cx + r * sin(angle).toFloat() to cy - r * cos(angle).toFloat()
                val (x0, y0) = ringRay(rIn); val (x1, y1) = ringRay(rOut)
                val mask = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The cut-out is 2dp wider than the mark, leaving a 1dp gap on each side.
                    // Without a surface colour it clears the pixels instead.
                    strokeWidth = tickW + 2f * density
                    if (surface != null) color = surface.toArgb()
                    else xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
                canvas.drawLine(x0, y0, x1, y1, mask)
                val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    strokeWidth = tickW; strokeCap = Paint.Cap.ROUND; color = markColor.toArgb()
                }
                canvas.drawLine(x0, y0, x1, y1, markPaint)
            }
        }

        // "you are here" — the elapsed-time tick in ink, crossing the whole band.
        if (elapsedFrac != null && pct > 0) {
            val angle = PI * 2 * elapsedFrac
            // The tick reaches one full band each side of the centreline, past the end mark's
            // reach.
            val rIn = radius - band; val rOut = radius + band
            paint.strokeWidth = maxOf(1.5f, sizeDp / 32f) * density
            paint.strokeCap = Paint.Cap.ROUND
            paint.color = ink.copy(alpha = TICK_A).toArgb()
            canvas.drawLine(cx + rIn * sin(angle).toFloat(), cy - rIn * cos(angle).toFloat(),
                cx + rOut * sin(angle).toFloat(), cy - rOut * cos(angle).toFloat(), paint)
        }
    }
}

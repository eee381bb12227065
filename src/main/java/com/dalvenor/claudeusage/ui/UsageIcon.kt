/*
 * Renders square bitmap icons for a usage figure, sized at 24dp but never below 24px, with every
 * coordinate scaled from a 24-unit design grid. The progress ring is handed to RingRenderer with
 * the needle pace mark; the grey ring, red cross and capsule bar are drawn here onto a fresh
 * ARGB_8888 bitmap. Ink is white when dark is true and black otherwise, with translucent shades
 * made by withAlpha, and red accents come from Palette.barColor at 100%. The bar is drawn in
 * layers, so the order of its steps decides what shows on top.
 */
package com.dalvenor.claudeusage.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.TypedValue
import androidx.compose.ui.graphics.toArgb
import com.dalvenor.claudeusage.data.StatusGlyph
import kotlin.math.max
import kotlin.math.min

/**
 * Renders usage glyphs using framework Canvas drawing.
 * [draw] renders the progress ring through [RingRenderer]; [drawGlyph] renders any [StatusGlyph].
 */
object UsageIcon {
    /** Name of the progress-ring glyph ("ring"). */
    const val RING = "ring"

    /**
     * Passes a stroke of size/24*4, which is 4 grid units; for example a 72px icon gets a 12px
     * stroke.
     */
    fun draw(
        context: Context,
        pct: Double?,
        left: Boolean = false,
        sessionElapsed: Double? = null,
        fillArgb: Int? = null,
        dark: Boolean = true,
        showOverPace: Boolean = true,
    ): Bitmap =
        dp(context, 24f).toInt().coerceAtLeast(24).let { size ->
            RingRenderer.draw(
                context, size, size / 24f * 4f, pct, sessionElapsed,
                fillArgb, dark, showOverPace, true,
                RingRenderer.PaceMark.NEEDLE,
            )
        }

    /** Renders [glyph] on a square of 24dp (at least 24px); [StatusGlyph.RING] is drawn by [draw]. */
    fun drawGlyph(
        context: Context,
        glyph: StatusGlyph,
        pct: Double?,
        left: Boolean,
        elapsed: Double?,
        fillArgb: Int?,
        dark: Boolean,
        showOverPace: Boolean,
    ): Bitmap {
        // Sending the ring through draw keeps both entry points on the same RingRenderer path.
        if (glyph == StatusGlyph.RING) {
            return draw(context, pct, left, elapsed, fillArgb, dark, showOverPace)
        }
        val size = dp(context, 24f).toInt().coerceAtLeast(24)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val s = size.toFloat()
        // u is one grid unit and c the centre; for a 72px icon u is 3 and c is 36.
        val u = s / 24f
        val c = s / 2f
        val ink = if (dark) Color.WHITE else Color.BLACK
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        when (glyph) {
            StatusGlyph.GREYED_RING -> {
                val radius = 9.2f * u
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.493f * u
                paint.color = withAlpha(ink, 0.3f)
                canvas.drawCircle(c, c, radius, paint)
                paint.strokeWidth = 4f * u
                paint.color = withAlpha(ink, 0.4f)
                // Null pct counts as 0 and the fraction is capped at 1, while the sweep has a
                // floor of 0.09 so a short arc always shows; pct 2 gives 0.02, raised to 0.09,
                // which is 32.4 degrees clockwise from 12 o'clock.
                val fraction = ((pct ?: 0.0) / 100.0).toFloat().coerceAtMost(1f)
                val sweep = max(fraction, 0.09f)
                canvas.drawArc(RectF(c - radius, c - radius, c + radius, c + radius), -90f, sweep * 360f, false, paint)
            }
            StatusGlyph.CROSS -> {
                val arm = 7f * u
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3.4f * u
                paint.strokeCap = Paint.Cap.ROUND
                paint.color = Palette.barColor(100.0, androidx.compose.ui.graphics.Color.Red, dark).toArgb()
                canvas.drawLine(c - arm, c - arm, c + arm, c + arm, paint)
                canvas.drawLine(c + arm, c - arm, c - arm, c + arm, paint)
            }
            StatusGlyph.WEEKLY_BAR -> drawBarGlyph(canvas, u, pct, elapsed, fillArgb, ink, dark, showOverPace)
            // Keeps the when covering every StatusGlyph; RING has already returned above.
            StatusGlyph.RING -> Unit
        }
        return bitmap
    }

    /** A 21×10-unit capsule bar: rounded track, solid fill, inset outline and a pace needle. */
    private fun drawBarGlyph(
        canvas: Canvas,
        u: Float,
        pct: Double?,
        elapsed: Double?,
        fillArgb: Int?,
        ink: Int,
        dark: Boolean,
        showOverPace: Boolean,
    ) {
        // The track spans 1.5 to 22.5 units across and 7 to 17 down, so it is centred on the grid;
        // a cap radius of half the height makes both ends fully round.
        val barLeft = 1.5f * u
        val barWidth = 21f * u
        val top = 7f * u
        val barHeight = 10f * u
        val cap = barHeight / 2f
        val trackRect = RectF(barLeft, top, barLeft + barWidth, top + barHeight)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.color = withAlpha(ink, 0.16f)
        canvas.drawRoundRect(trackRect, cap, cap, paint)

        if (pct != null) {
            // Clamps the value to 100 and lifts any positive value to at least 9 so small usage
            // stays visible; pct 4 becomes 9, a fill of 1.89 units, while zero or negative values
            // stay 0.
            val p = max(min(pct, 100.0), if (pct > 0.0) 9.0 else 0.0)
            val fillWidth = barWidth * p.toFloat() / 100f
            canvas.save()
            // The clip makes the square-cornered fill and red zone follow the rounded ends until
            // restore.
            canvas.clipPath(Path().apply { addRoundRect(trackRect, cap, cap, Path.Direction.CW) })
            paint.color = fillArgb ?: ink
            canvas.drawRect(barLeft, top, barLeft + fillWidth, top + barHeight, paint)
            // Red over-pace zone from the pace position to the fill end.
            if (showOverPace && elapsed != null && pct > elapsed + 3.0) {
                // For elapsed 40 and pct 60, the red zone runs from 9.9 to 14.1 units; the clip
                // bounds it to the track.
                val ax = barLeft + barWidth * (elapsed / 100.0).toFloat()
                paint.color = Palette.barColor(100.0, androidx.compose.ui.graphics.Color.Red, dark).toArgb()
                canvas.drawRect(ax, top, barLeft + fillWidth, top + barHeight, paint)
            }
            canvas.restore()
        }

        // Outline, inset by 0.6u from the track edge.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.2f * u
        paint.color = withAlpha(ink, 0.5f)
        val inset = 0.6f * u
        // Reducing the corner radius by the inset keeps the outline concentric with the track.
        canvas.drawRoundRect(RectF(barLeft + inset, top + inset, barLeft + barWidth - inset, top + barHeight - inset), cap - inset, cap - inset, paint)

        // Single pace needle: cleared gap channel first, then a short round-capped, opaque tick
        // past both ends. Skipped when there is no usage or no pace position.
        if (pct == null || pct <= 0.0 || elapsed == null) return
        // Elapsed is clamped to 0–100% so the needle stays over the bar.
        val needleX = barLeft + barWidth * (elapsed / 100.0).toFloat().coerceIn(0f, 1f)
        val over = 3.4f * u
        val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = 4.2f * u
            // CLEAR erases pixels to transparent, cutting a 4.2-unit channel through every layer
            // that reaches 3.4 units past each edge, so the 1.8-unit needle stands apart from the
            // fill.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        canvas.drawLine(needleX, top - over, needleX, top + barHeight + over, clearPaint)
        val ext = 3f * u
        val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = 1.8f * u
            strokeCap = Paint.Cap.ROUND
            color = withAlpha(ink, 0.95f)
        }
        canvas.drawLine(needleX, top - ext, needleX, top + barHeight + ext, needlePaint)
    }

    /**
     * Keeps the RGB channels and sets alpha to a*255 truncated; 0.16 gives 40.
     */
    private fun withAlpha(argb: Int, a: Float): Int =
        Color.argb((a * 255).toInt(), Color.red(argb), Color.green(argb), Color.blue(argb))

    /**
     * Converts dp to pixels using the display density.
     */
    private fun dp(context: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)
}

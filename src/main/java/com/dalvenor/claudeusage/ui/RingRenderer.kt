package com.dalvenor.claudeusage.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Paints the usage ring into a bitmap for the status icon and the share images, through [GrammarRing.paint]. */
object RingRenderer {
    /** How the elapsed time shows: a needle from the centre, or the ring's own tick across the band. */
    enum class PaceMark { NEEDLE, TICK }

    /**
     * A [sizePx] square. [full] with no [pct] draws the whole ring in the fill colour ([strokePx] wide);
     * [ground] is the colour under the ring (null: transparent); [scale] is px per dp (null: the screen's).
     */
    fun draw(
        context: Context, sizePx: Int, strokePx: Float, pct: Double?, elapsed: Double?, fillArgb: Int?,
        dark: Boolean, showOverPace: Boolean, full: Boolean, pace: PaceMark,
        ground: Int? = null, scale: Float? = null,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val fill = fillArgb?.let { Color(it) } ?: Grammar.ink(dark)
        val s = sizePx.toFloat(); val c = s / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = strokePx }
        if (full && pct == null) {
            paint.color = fill.toArgb()
            canvas.drawCircle(c, c, (s - strokePx) / 2f, paint)
            return bitmap
        }
        GrammarRing.paint(canvas, 0f, 0f, s, scale ?: context.resources.displayMetrics.density, pct, elapsed, fill, dark,
            showOverPace = showOverPace, surface = ground?.let { Color(it) })
        if (pace == PaceMark.NEEDLE && elapsed != null) {
            val a = PI * 2 * (elapsed / 100.0).coerceIn(0.0, 1.0)
            val r = s * 0.39f
            paint.strokeWidth = strokePx / 2f; paint.strokeCap = Paint.Cap.ROUND
            paint.color = Grammar.ink(dark).toArgb()
            canvas.drawLine(c, c, c + r * sin(a).toFloat(), c - r * cos(a).toFloat(), paint)
        }
        return bitmap
    }
}

package com.dalvenor.claudeusage.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Draw-layer primitives for the grammar bar. */
object GrammarBar {

    /**
     * End-mark: a rounded vertical stroke at [x] spanning [top]..[bottom],
     * extended by one stroke width at each end. It sits inside a moat one dp
     * wide, painted in [surface] when given, otherwise cleared (CLEAR).
     */
    fun paintEndMark(
            canvas: Canvas,
            x: Float,
            top: Float,
            bottom: Float,
            density: Float,
            color: Color,
            surface: Color?) {
        // At density 2, the stroke is 3px and the moat is 2px. For x=100 the mark spans
        // 98.5..101.5 and the moat spans 96.5..103.5.
        val strokePx = 1.5f * density
        val moatPx = 1f * density
        val half = strokePx / 2f
        val left = x - half
        val markTop = top - strokePx
        val right = x + half
        val markBottom = bottom + strokePx

        // compositing: opaque page-color moat, or a cut (CLEAR) into the pill
        val moat = RectF(left - moatPx, markTop - moatPx, right + moatPx, markBottom + moatPx)
        val moatPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            if (surface != null) {
                this.color = surface.toArgb()
            } else {
                // CLEAR erases the pill's pixels to transparent instead of painting a color.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
        }
        // The moat is drawn first so the mark lands on top of it.
        canvas.drawRect(moat, moatPaint)

        // A corner radius of half the stroke width fully rounds both ends.
        canvas.drawRoundRect(
            RectF(left, markTop, right, markBottom),
            half, half,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color.toArgb()
            })
    }
}

package com.dalvenor.claudeusage.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Renders the usage bar to a [Bitmap] so the pace tick's halo can be a real
 * PorterDuff.Mode.CLEAR cutout of the track.
 */
object BarRenderer {
    data class Tick(
        val widthPx: Float,
        val haloPx: Float,
        val inkArgb: Int,
        val haloArgb: Int?,
    )

    /** the bitmap's height, including both vertical overhangs */
    fun bitmapHeight(heightPx: Float): Int =
        (heightPx + BarGeometry.tickOverhang(heightPx) * 2f).toInt().coerceAtLeast(1)

    /** padding at each end so a tick at 0% or 100% still fits inside the bitmap */
    fun sidePadding(heightPx: Float): Float = BarGeometry.tickWidth(heightPx) / 2f

    /**
     * A haloed tick needs half its width plus the halo at each end, so the halo is not cut off at
     * 0% or 100%.
     */
    fun sidePadding(heightPx: Float, tick: Tick?): Float =
        if (tick == null) sidePadding(heightPx) else tick.widthPx / 2f + tick.haloPx

    /**
     * @param widthPx        bar width; the bitmap is wider by [sidePadding] at each end
     * @param heightPx       bar height; the bitmap is taller, see [bitmapHeight]
     * @param showOverPace   whether the over-pace segment may render
     * @param tick           haloed tick; null draws the plain tick
     * @param surfaceArgb    colour of the surface behind the bar, for the end mark
     * @param density        display density for the end mark
     */
    fun draw(
        widthPx: Float,
        heightPx: Float,
        percent: Double?,
        elapsedPercent: Double?,
        accent: Color,
        dark: Boolean,
        showOverPace: Boolean = true,
        tick: Tick? = null,
        endMark: UsageEndMark = UsageEndMark.ROUND,
        surfaceArgb: Int? = null,
        density: Float = 1f,
    ): Bitmap {
        val pad = sidePadding(heightPx, tick)
        val overhang = BarGeometry.tickOverhang(heightPx)
        // Sizes are truncated and kept at least 1, because Bitmap.createBitmap rejects a zero
        // width or height.
        val bitmapW = (widthPx + pad * 2f).toInt().coerceAtLeast(1)
        val bitmapH = bitmapHeight(heightPx)
        // ARGB_8888 keeps an alpha channel, so the CLEAR halo leaves real transparency.
        val bmp = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val startX = pad
        val endX = pad + widthPx
        // Half the height makes the ends fully round.
        val cornerRadius = heightPx / 2f
        val band = Palette.barColor(percent, accent, dark)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The track uses the band colour at 25% alpha.
        paint.color = band.copy(alpha = 0.25f).toArgb()
        canvas.drawRoundRect(RectF(startX, overhang, endX, overhang + heightPx), cornerRadius, cornerRadius, paint)

        // right end of the drawn fill, null when nothing is filled
        val fillEnd: Float? = if (percent != null) {
            val rawFillEnd = startX + BarGeometry.fillFraction(percent) * widthPx
            if (rawFillEnd > startX) {
                // The fill is at least one bar-height long, so its round ends form a full circle,
                // and it never passes endX. For example, with a height of 8 and 1% of 200px, 2px
                // is drawn as 8px.
                val capped = rawFillEnd.coerceAtLeast(startX + heightPx).coerceAtMost(endX)
                paint.color = band.toArgb()
                if (endMark == UsageEndMark.ROUND) {
                    canvas.drawRoundRect(
                        RectF(startX, overhang, capped, overhang + heightPx),
                        cornerRadius, cornerRadius, paint,
                    )
                } else {
                    // only the left end is rounded for non-round end marks
                    val capPath = Path()
                    capPath.addRoundRect(
                        RectF(startX, overhang, capped, overhang + heightPx),
                        floatArrayOf(cornerRadius, cornerRadius, 0f, 0f, 0f, 0f, cornerRadius, cornerRadius),
                        Path.Direction.CW,
                    )
                    canvas.drawPath(capPath, paint)
                }
                // The capped end is returned, not the raw percent position. This way the red
                // segment and the end mark line up with the fill as drawn.
                capped
            } else {
                null
            }
        } else {
            null
        }

        // Over-pace red segment, clipped to the fill's rounded shape.
        val seg = BarGeometry.redSegment(percent, elapsedPercent, showOverPace)
        if (seg != null && fillEnd != null) {
            val fromX = startX + seg.first * widthPx
            // The minimum fill length or the clamp to endX can put fillEnd at or before fromX. In
            // that case nothing is drawn.
            if (fillEnd > fromX) {
                val clip = Path().apply {
                    addRoundRect(RectF(startX, overhang, fillEnd, overhang + heightPx), cornerRadius, cornerRadius, Path.Direction.CW)
                }
                canvas.save()
                // The clip keeps the red inside the fill's rounded ends.
                canvas.clipPath(clip)
                // The segment uses the colour Palette gives for 100%.
                paint.color = Palette.barColor(100.0, accent, dark).toArgb()
                canvas.drawRect(RectF(fromX, overhang, fillEnd, overhang + heightPx), paint)
                canvas.restore()
            }
        }

        // No end mark is drawn at 0%, even though the minimum fill length would draw a short fill.
        if (percent != null && percent > 0.0 && fillEnd != null) {
            val color = Grammar.endMarkColor(endMark, percent, elapsedPercent, band, dark)
            if (color != null) {
                GrammarBar.paintEndMark(
                    canvas,
                    fillEnd,
                    overhang,
                    overhang + heightPx,
                    density,
                    color,
                    surfaceArgb?.let { argb -> Color(argb) },
                )
            }
        }

        // Pace tick at the elapsed position, sticking out past the bar both ways: with a halo
        // (coloured, or a transparent cutout) when [tick] is given, else a plain translucent tick.
        if (BarGeometry.showTick(percent, elapsedPercent)) {
            if (tick != null) {
                // The `!!` cannot fail, because showTick has checked elapsedPercent for null.
                val center = startX + BarGeometry.tickFraction(elapsedPercent!!) * widthPx
                val totalSpan = tick.widthPx / 2f + tick.haloPx
                val fullH = bitmapH.toFloat()
                val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    val haloArgb = tick.haloArgb
                    if (haloArgb != null) color = haloArgb
                    else xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
                // The halo spans the whole bitmap height. With a null haloArgb, CLEAR erases the
                // track, fill, segment and end mark beneath it. It must come after those draws and
                // before the ink.
                canvas.drawRoundRect(
                    RectF(center - totalSpan, 0f, center + totalSpan, fullH),
                    totalSpan, totalSpan, haloPaint
                )
                val tickHalfWidth = tick.widthPx / 2f
                paint.color = tick.inkArgb
                // The ink is inset by haloPx at the top and bottom, so the halo shows above and
                // below it too.
                canvas.drawRoundRect(
                    RectF(center - tickHalfWidth, tick.haloPx, center + tickHalfWidth, fullH - tick.haloPx),
                    tickHalfWidth, tickHalfWidth, paint
                )
            } else {
                val tw = BarGeometry.tickWidth(heightPx)
                val center = startX + BarGeometry.tickFraction(elapsedPercent!!) * widthPx
                // near-white on dark, near-black on light
                paint.color = Color(if (dark) 0xFFF2F2F4 else 0xFF1D1D1F).copy(alpha = if (dark) 0.6f else 0.48f).toArgb()
                // The plain tick also spans the full bitmap height, sticking out by the overhang
                // at both edges.
                canvas.drawRoundRect(
                    RectF(center - tw / 2f, 0f, center + tw / 2f, bitmapH.toFloat()),
                    tw / 2f, tw / 2f, paint
                )
            }
        }

        return bmp
    }
}

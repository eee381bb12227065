/*
 * Builds the pop-up callout for one pace-map entry. It measures the entry's name and figure, an
 * optional pace or plain line and an optional forecast. From those sizes it works out the box size
 * and the vertical centre of each row, then asks PaceMapRules where to put the box inside the
 * scene frame. build does all of this in one pass and passes the finished layouts to the private
 * constructor. styled adds the tinted lead span to pace-line text.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * Row centres are offsets from the top of the box; centreLine and centreForecast are null exactly
 * when line and forecast are null.
 */
class PaceMapCallout private constructor(
    val topLeft: Offset,
    val size: Size,
    val accent: Color,
    val name: TextLayoutResult,
    val figure: TextLayoutResult,
    val line: TextLayoutResult?,
    val forecast: TextLayoutResult?,
    val centreName: Float,
    val centreLine: Float?,
    val centreForecast: Float?,
) {
    companion object {
        fun build(
            measurer: TextMeasurer,
            scene: PaceMapScene,
            item: PaceMapScene.Item,
            mode: PaceText.Mode,
            ink: Color,
            dark: Boolean,
        ): PaceMapCallout {
            val d = scene.d
            val e = item.entry
            val f = scene.frame
            val figureStr = PaceMapRules.figure(mode, e.usedPct, e.gonePct).orEmpty()
            val nameL = measurer.measure(e.name,
                TextStyle(color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1)
            val figL = measurer.measure(figureStr,
                TextStyle(color = mapFigureColor(mode, e.usedPct, e.gonePct, e.color, dark, ink),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold))
            val small = TextStyle(fontSize = 11.sp)
            // Widest a pace-line form may be: the frame width less the same 18-unit right margin
            // used for the box width.
            val maxW = (f.right - f.left) - 18f * d
            val lineL = e.paceLine?.let { pl ->
                val tone = pl.tone ?: PaceText.VsTone.ON
                val tinted = Grammar.vsColor(tone, dark, ink, ink)
                // The predicate looks the form up again by its text, so with duplicate texts the
                // first one is measured; if no form fits, the first form is used even when wider
                // than maxW.
                val form = PaceText.fit(pl.forms) { t ->
                    measurer.measure(styled(tinted, pl.forms.first { it.text == t }),
                        small).size.width <= maxW
                } ?: pl.forms.firstOrNull()
                form?.let {
                    measurer.measure(styled(tinted, it), small.copy(color = ink.copy(alpha = 0.7f)),
                        maxLines = 1)
                }
            } ?: e.plainLine?.let {
                measurer.measure(it, small.copy(color = if (e.plainRed)
                    Palette.barColor(100.0, ink, dark) else ink.copy(alpha = 0.7f)),
                    maxLines = 1)
            }
            val fcL = e.forecast?.let {
                measurer.measure(it, small.copy(color = if (e.runsOut)
                    Palette.barColor(100.0, ink, dark) else ink.copy(alpha = 0.6f)),
                    maxLines = 1)
            }
            val rightW = 18f * d
            // Header width is the name plus the figure plus fixed gaps of 20, 10 and 9 scaled
            // units.
            val headW = 20f * d + nameL.size.width + 10f * d + figL.size.width + 9f * d
            val w = maxOf(headW,
                maxOf((lineL?.size?.width ?: 0) + rightW, (fcL?.size?.width ?: 0) + rightW))
            val gapBL = 6f * d
            val headH = maxOf(nameL.size.height, figL.size.height)
            // With d = 1 and a 16 px header, cn = max(13, 8 + 6) = 14 and the header bottom is 22.
            val cn = maxOf(13f * d, headH / 2f + gapBL)
            // Centre and bottom edge of the row laid out last
            var centre = cn
            var bottom = headH / 2f + cn
            // Each extra row sits at least 15 units below the previous centre and 2 units below
            // the previous bottom. Rows must be placed line first, then forecast, because each
            // call reads what the last one left.
            fun next(r: TextLayoutResult): Float {
                centre = maxOf(centre + 15f * d, bottom + 2f * d + r.size.height / 2f)
                bottom = r.size.height / 2f + centre
                return centre
            }
            val cl = lineL?.let { next(it) }
            // Continuing the example, a 14 px line gives centre max(29, 22 + 2 + 7) = 31 and
            // bottom 38.
            val cf = fcL?.let { next(it) }
            val minH = (24 + (if (lineL != null) 15 else 0) + (if (fcL != null) 15 else 0)) * d
            // Here h = max(39, 38 + 6) = 44, so the minimum only wins for small text.
            val h = maxOf(minH, bottom + gapBL)
            // Returns the top-left corner for a w by h box anchored at the item's point within the
            // frame bounds.
            val (ox, oy) = PaceMapRules.calloutOrigin(item.point.x, item.point.y, w, h,
                f.left, f.top, f.right, f.bottom, d)
            return PaceMapCallout(Offset(ox, oy), Size(w, h), e.color,
                nameL, figL, lineL, fcL, cn, cl, cf)
        }

        private fun styled(tinted: Color, pl: PaceText.PaceLine): AnnotatedString =
            buildAnnotatedString {
                // An explicit tinted prefix wins; otherwise only an ON tone emphasises the text
                // before the dot separator, or the whole text when there is none. A null tone is
                // coloured as ON but gets no default emphasis.
                val emph = pl.tinted
                    ?: if (pl.tone == PaceText.VsTone.ON)
                        pl.text.substringBefore(" \u00b7 ") else null
                // If the emphasis is not a prefix of the text, nothing is tinted.
                if (emph != null && pl.text.startsWith(emph)) {
                    withStyle(SpanStyle(color = tinted, fontWeight = FontWeight.SemiBold)) { append(emph) }
                    append(pl.text.removePrefix(emph))
                } else {
                    append(pl.text)
                }
            }
    }
}

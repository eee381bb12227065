package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** End-mark used by the in-app ring faces; the ring faces themselves are drawn by [GrammarRing]. */
val LocalUsageEndMark = staticCompositionLocalOf { UsageEndMark.DEFAULT }

/** A digit followed by `%` renders the sign at 0.58 em; every other figure renders verbatim. */
fun grammarFigure(text: String): AnnotatedString = buildAnnotatedString {
    // The length check keeps text[length - 2] in range, so a lone "%" renders verbatim. For
    // example, "42%" becomes "42" plus a 0.58 em "%".
    if (text.length >= 2 && text.last() == '%' && text[text.length - 2].isDigit()) {
        append(text.dropLast(1))
        withStyle(SpanStyle(fontSize = 0.58f.em)) { append("%") }
    } else append(text)
}

/** Figure face: the system default font with tabular lining digits. */
fun TextStyle.grammarDigits(): TextStyle =
    copy(fontFamily = FontFamily.Default, fontFeatureSettings = "tnum, lnum")

/** The in-app face of the grammar ring, painted by [GrammarRing].
 *  `surface` is the colour of the painting parent, passed on to the ring painter. */
@Composable
fun GrammarRingBox(
    size: Dp,
    pct: Double?,
    elapsed: Double?,
    accent: Color,
    figure: String?,
    description: String,
    modifier: Modifier = Modifier,
    state: GrammarRing.State = GrammarRing.State.NORMAL,
    figureColor: Color? = null,
    projectionPct: Double? = null,
    showOverPace: Boolean = true,
    surface: Color = CardDefaults.cardColors().containerColor,
) {
    val dark = appDark()
    val endMark = LocalUsageEndMark.current
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()

    Box(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(size)) {
            // The ring is painted from the origin, using the canvas width as its size.
            GrammarRing.paint(
                drawContext.canvas.nativeCanvas,
                0f,
                0f,
                this.size.width,
                density.density,
                pct,
                elapsed,
                accent,
                dark,
                state,
                endMark,
                showOverPace,
                surface,
                projectionPct,
            )
        }
        // NOT_APPLICABLE hides the figure even when one is supplied.
        if (figure != null && state != GrammarRing.State.NOT_APPLICABLE) {
            val baseDp = GrammarRing.figureDp(size.value, figure)
            // Only the NORMAL state can be loud.
            val loud = state == GrammarRing.State.NORMAL && GrammarRing.loud(pct)
            val style = TextStyle(
                fontSize = (baseDp / density.fontScale).sp,
                fontWeight = if (loud && figureColor == null) FontWeight.ExtraBold else FontWeight.Bold,
                letterSpacing = (-0.02).em,
            ).grammarDigits()
            // Fit the figure to the ring from the measured width of the actual figure.
            val widthPx = measurer.measure(grammarFigure(figure), style).size.width
            val fittedDp = GrammarRing.fitFigure(size.value, baseDp, density.toDp(widthPx))
            // Branch order matters. GREY overrides even a caller's figureColor. The null check
            // comes before loud, so barColor only ever receives a non-null pct.
            val color = when {
                state == GrammarRing.State.GREY -> Grammar.ink(dark).copy(alpha = 0.45f)
                pct == null -> Grammar.ink(dark).copy(alpha = 0.5f)
                figureColor != null -> figureColor
                // Loud figures take the bar colour for their usage; quiet figures stand in ink.
                loud -> Palette.barColor(pct, accent, dark)
                else -> Grammar.ink(dark)
            }
            Text(
                grammarFigure(figure),
                color = color,
                softWrap = false,
                maxLines = 1,
                style = style.copy(fontSize = (fittedDp / density.fontScale).sp),
            )
        }
    }
}

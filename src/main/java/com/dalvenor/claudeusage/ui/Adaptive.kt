package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Provided once at the root (ProvideWidthClass below) so any screen can branch
// on the current window's width without each caller measuring itself.
val LocalWidthClass = staticCompositionLocalOf { WidthClass.COMPACT }

// Actual window width in dp, not just the bucket above.
val LocalWindowWidth = staticCompositionLocalOf { 0.dp }

// Measured window height; 0.dp until ProvideWidthClass supplies it.
val LocalWindowHeight = staticCompositionLocalOf { 0.dp }

// At/above this width the adaptive screens switch to a two-column layout.
val TwoColumnMinWidth = 700.dp

// Reading-width cap for the stacked compact layouts.
val ContentMaxWidth = 640.dp

// Wider cap for the two-column layouts.
val WideMaxWidth = 1100.dp

// Width cap for a chart column.
val ChartColumnMaxWidth = 760.dp

/**
 * MEDIUM also counts as two-pane, so from 600dp up to 700dp this is true while hasTwoColumns() is
 * still false.
 */
val WidthClass.twoPane: Boolean get() = this != WidthClass.COMPACT

// True once there's room for the two-column layouts (below TwoColumnMinWidth
// each screen stacks instead).
@Composable
fun hasTwoColumns(): Boolean = LocalWindowWidth.current >= TwoColumnMinWidth

// One height for every adaptive chart. A fixed height from `size` wins outright;
// otherwise the height follows the width (35%, kept within 180..300dp) and, when
// the window height is known, is capped at 45% of it.
fun chartHeight(width: Dp, windowHeight: Dp, size: ChartSize = ChartSize.DEFAULT): Dp {
    val fixedDp = size.heightDp
    if (fixedDp != null) return fixedDp.dp
    // For example, 400dp wide gives 140dp, raised to 180dp; 1000dp wide gives 350dp, lowered to
    // 300dp.
    val byWidth = (width * 0.35f).coerceIn(180.dp, 300.dp)
    // An unknown (non-positive) window height leaves the width-based value as is.
    if (windowHeight <= 0.dp) return byWidth
    // For example, a 300dp value in a 500dp-tall window is capped at 225dp.
    return minOf(byWidth, windowHeight * 0.45f)
}

// True when the system's animation scale means motion should be reduced.
@Composable
fun reduceMotion(): Boolean {
    val context = LocalContext.current
    return Motion.reduced(Motion.scale(context))
}

// Read the incoming window's width (BoxWithConstraints) and publish the matching
// WidthClass plus the real window width + height dp to the subtree.
@Composable
fun ProvideWidthClass(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Checks run in order, so each bound only sees widths at or above the previous one: below
        // 600dp compact, 600 up to 840dp medium, 840dp and up expanded.
        val wc = when {
            maxWidth < 600.dp -> WidthClass.COMPACT
            maxWidth < 840.dp -> WidthClass.MEDIUM
            else -> WidthClass.EXPANDED
        }
        CompositionLocalProvider(
            LocalWidthClass provides wc,
            LocalWindowWidth provides maxWidth,
            LocalWindowHeight provides maxHeight,
        ) { content() }
    }
}

// The one column every screen's body cards sit in. Full available width up to
// [maxWidth] (widthIn max), centred horizontally and pinned to the top, with
// [horizontalPadding] on both sides and vertical scrolling.
@Composable
fun ContentColumn(
    modifier: Modifier = Modifier,
    maxWidth: Dp = ContentMaxWidth,
    horizontalPadding: Dp = 20.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Box fills the space so TopCenter can centre the capped column within it.
    Box(
        modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Modifier order matters: the width cap applies before padding, so at the default 640dp
        // cap and 20dp padding the content is at most 600dp wide.
        Column(
            Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

package com.dalvenor.claudeusage

import android.content.Context

import androidx.compose.foundation.pager.PagerState

import com.dalvenor.claudeusage.ui.Motion

/**
 * Scrolls the pager to [index]: jumps straight there when [Motion] reports reduced motion, otherwise animates.
 */
internal suspend fun scrollToTab(motionContext: Context, pagerState: PagerState, index: Int) {
    // Reduced motion jumps straight to the page, with no animated scroll through the tabs in
    // between.
    if (Motion.reduced(Motion.scale(motionContext))) pagerState.scrollToPage(index)
    else pagerState.animateScrollToPage(index)
}

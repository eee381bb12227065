/*
 * Renders either the summary card or the share card on Dispatchers.Default and stores the bitmap
 * in shareCard; the mode and over-pace flag are read once when rendering starts.
 */
package com.dalvenor.claudeusage

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.PaceText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the share/summary card on Default.
 */
suspend fun appBodyShareCard(
    summary: Boolean,
    context: Context,
    repo: UsageRepository,
    cache: UsageCache,
    profile: Profile,
    dark: Boolean,
    use24h: Boolean,
    usageMode: MutableState<PaceText.Mode>,
    showOverPace: MutableState<Boolean>,
    shareCard: MutableState<Bitmap?>
) {
    // shareCard is written after withContext returns, so on the caller's context rather than on
    // Default.
    shareCard.value = withContext(Dispatchers.Default) {
        if (summary) {
            renderSummaryCard(
                context, repo, cache, dark, usageMode.value, use24h, showOverPace.value
            )
        } else {
            // Only the share card takes the mode as a Boolean, true just for Mode.LEFT.
            renderShareCard(
                context, repo, cache, profile, dark,
                usageMode.value == PaceText.Mode.LEFT, showOverPace.value
            )
        }
    }
}

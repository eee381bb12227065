/*
 * Acts as a callback taking a new CardLayout. It passes that layout to applyLayout in a single
 * call, together with the cache, profile, headline, present cards, onChanged and layoutState
 * captured when the callback was built. A new instance is therefore needed whenever any captured
 * value changes.
 */
package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableState
import com.dalvenor.claudeusage.data.CardId
import com.dalvenor.claudeusage.data.CardLayout
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageCache

internal class LayoutSheetLayoutChanged(
    private val cache: UsageCache,
    private val profile: Profile,
    private val headline: Headline,
    private val present: Set<CardId>,
    private val onChanged: () -> Unit,
    private val layoutState: MutableState<CardLayout>
) : (CardLayout) -> Unit {
    override fun invoke(value: CardLayout) {
  applyLayout(cache, profile, headline, present, onChanged, layoutState, value)
}
}

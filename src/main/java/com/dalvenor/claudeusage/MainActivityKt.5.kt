package com.dalvenor.claudeusage

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Writes through intValue so the Int stays unboxed; composables that read this state are scheduled
 * to recompose.
 */
private fun setAppBodyCounter(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Null clears the held bitmap; the previous Bitmap is only dropped from the state here, not
 * recycled.
 */
internal fun setAppBodyBitmap(
    state: MutableState<Bitmap?>,
    bitmap: Bitmap?,
) {
    state.value = bitmap
}

private fun setAppBodyTabIndex(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Reading value inside a composable subscribes that scope, so a later mode change recomposes the
 * caller.
 */
private fun readAppBodySyntheticMode(
    state: State<com.dalvenor.claudeusage.data.SyntheticSeries.Mode>,
): com.dalvenor.claudeusage.data.SyntheticSeries.Mode = state.value

private fun setProfileTabsText(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun readProfileTabsCredentialState(
    state: State<com.dalvenor.claudeusage.data.CredentialStoreOpener.State>,
): com.dalvenor.claudeusage.data.CredentialStoreOpener.State = state.value

internal fun setProfileScreenText(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

internal fun setProfileScreenSnapshot(
    state: MutableState<com.dalvenor.claudeusage.data.Snapshot?>,
    snapshot: com.dalvenor.claudeusage.data.Snapshot?,
) {
    state.value = snapshot
}

private fun readProfileScreenCredentialState(
    state: State<com.dalvenor.claudeusage.data.CredentialStoreOpener.State>,
): com.dalvenor.claudeusage.data.CredentialStoreOpener.State = state.value

private fun setProfileScreenCardIds(
    state: MutableState<Set<com.dalvenor.claudeusage.data.CardId>>,
    value: Set<com.dalvenor.claudeusage.data.CardId>,
) {
    state.value = value
}

/**
 * Assign a new set each time; changing a set in place would not notify Compose.
 */
private fun setProfileScreenSelection(
    state: MutableState<Set<com.dalvenor.claudeusage.data.CardId>>,
    value: Set<com.dalvenor.claudeusage.data.CardId>,
) {
    state.value = value
}

private fun setProfileScreenFilter(state: MutableState<String?>, value: String?) {
    state.value = value
}

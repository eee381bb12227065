package com.dalvenor.claudeusage

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.notify.Surfaces
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.Density
import com.dalvenor.claudeusage.ui.Motion
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.ProviderTabLabel
import com.dalvenor.claudeusage.ui.SampleBannerSlot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ProfileTabsWeeklyNotice(
    cache: UsageCache,
    refreshNow: () -> Unit,
    repository: UsageRepository,
    context: Context,
    weeklyNoticeShown: MutableState<Boolean>,
    modifier: Modifier,
) {
    // The card is only composed while the flag is true; clearing it through either button removes
    // the card on the next recomposition.
    if (!readProfileTabFlag(weeklyNoticeShown)) return
    // 두 버튼 모두 공지를 본 것으로 영속화한다.
    val dismiss = remember(cache) {
        {
            cache.markWeeklyFirstNoticeShown()
            setProfileTabFlag(weeklyNoticeShown, false)
        }
    }
    // 모든 프로필의 헤드라인을 5시간으로 되돌린 뒤 refreshNow() 를 호출한다.
    val moveFiveHour = remember(repository, cache, context, refreshNow) {
        {
            // Headlines are written before Surfaces.refresh so the refreshed surfaces already read
            // FIVE_HOUR; refreshNow runs last, after the notice flag is cleared.
            repository.profiles().forEach { cache.setHeadline(it, Headline.FIVE_HOUR) }
            cache.markWeeklyFirstNoticeShown()
            setProfileTabFlag(weeklyNoticeShown, false)
            Surfaces.refresh(context, cache)
            refreshNow()
        }
    }
    WeeklyFirstNoticeCard(
        onDismiss = dismiss,
        onMoveToFiveHour = moveFiveHour,
        modifier = modifier,
    )
}

@Composable
private fun ProfileTabItems(
    tabIds: List<Profile?>,
    selected: Int,
    scope: CoroutineScope,
    context: Context,
    prefs: PagerState,
    labelColor: Color,
    repository: UsageRepository,
) {
    tabIds.forEachIndexed { i, id ->
        val isSel = selected == i
        // Keying on the index keeps one stable click lambda per tab, so Tab is not handed a new
        // lambda on every recomposition.
        val onClick = remember(scope, context, prefs, i) { { goToProfileTab(scope, context, prefs, i) } }
        Tab(
            selected = isSel,
            onClick = onClick,
            text = {
                // null 항목은 전체 요약 탭이다.
                if (id == null) {
                    AllTabLabel()
                } else {
                    ProviderTabLabel(repository.cacheSettings(), id)
                }
            },
            selectedContentColor = labelColor,
            unselectedContentColor = labelColor.copy(alpha = 0.6f),
        )
    }
}

@Composable
private fun ColumnScope.ProfileTabPage(
    isSamples: Boolean,
    showSampleBanner: Boolean,
    rotateSampleSet: () -> Unit,
    degraded: Boolean,
    repository: UsageRepository,
    refreshNow: () -> Unit,
    profileNoticeArea: @Composable (Modifier) -> Unit,
    tabIds: List<Profile?>,
    page: Int,
    cache: UsageRepository,
    controllable: List<Profile>,
    mode: PaceText.Mode,
    is24h: Boolean,
    refreshSeq: Int,
    painScope: CoroutineScope,
    context: Context,
    pagerState: PagerState,
    lastRefreshFailed: Boolean,
    density: Density,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    opacity: Int,
    confirmAutoApply: () -> Unit,
    refresh: State<CredentialStoreOpener.State>,
) {
    Spacer(Modifier.height(16.dp))
    if (isSamples) {
        val bannerSlot = Modifier.fillMaxWidth().padding(bottom = 12.dp)
        // The sample banner takes no modifier, while the cards below share bannerSlot's full width
        // and 12dp bottom gap.
        if (showSampleBanner) SampleBannerSlot(rotateSampleSet)
        DegradedStoreNotice(degraded = degraded, modifier = bannerSlot)
        StoreChangeCard(repository, degraded, refreshNow, bannerSlot)
        CrashCard(degraded = degraded, modifier = bannerSlot)
        profileNoticeArea(bannerSlot)
    }
    // A page index past the end of tabIds also yields null, so an out-of-range page falls back to
    // the summary screen just like the null entry.
    val activeId = tabIds.getOrNull(page)
    if (activeId == null) {
        val pageOf = remember(tabIds, painScope, context, pagerState) {
            { id: Profile ->
                val idx = tabIds.indexOf(id)
                // A profile with no tab of its own is ignored, so clicks on it in the summary do
                // nothing.
                if (idx >= 0) goToProfileTab(painScope, context, pagerState, idx)
            }
        }
        SummaryScreen(
            repository = cache,
            profiles = controllable,
            mode = mode,
            degraded = degraded,
            is24h = is24h,
            refreshSeq = refreshSeq,
            onProfileClick = pageOf,
        )
    } else {
        // 스냅샷 버전이 바뀌면 프로필 화면의 상태를 새로 만든다.
        key(readProfileTabState(refresh).version) {
            ProfileScreen(
                cache,
                activeId,
                degraded,
                mode,
                lastRefreshFailed,
                is24h,
                density,
                chartSize,
                chartOrientation,
                opacity,
                refreshSeq,
                refreshNow,
                confirmAutoApply,
            )
        }
    }
    Spacer(Modifier.height(24.dp))
}

private fun goToProfileTab(
    scope: CoroutineScope,
    context: Context,
    state: PagerState,
    index: Int,
) {
    // Pager scrolling suspends, so it runs in the caller's scope rather than inside the click
    // handler.
    scope.launch {
        // 모션 축소 설정이면 애니메이션 없이 바로 이동한다.
        val reduced = Motion.reduced(Motion.scale(context))
        // scrollToPage jumps straight to the page, while animateScrollToPage scrolls through the
        // pages in between.
        if (reduced) state.scrollToPage(index) else state.animateScrollToPage(index)
    }
}

private fun readProfileTabString(state: MutableState<String>): String = state.value

private fun readProfileTabFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setProfileTabFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

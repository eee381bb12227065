package com.dalvenor.claudeusage

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.SummaryRank
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.ChartColumnMaxWidth
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.ContentColumn
import com.dalvenor.claudeusage.ui.Density
import com.dalvenor.claudeusage.ui.LocalWindowHeight
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.ProfileTabStrip
import com.dalvenor.claudeusage.ui.ProviderTabLabel
import com.dalvenor.claudeusage.ui.SampleBannerSlot

@Composable
private fun ProfileTabs(
    repo: UsageRepository,
    use24h: Boolean,
    mode: PaceText.Mode,
    resetClock: Boolean,
    showOverPace: Boolean,
    density: Density,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    layoutTick: Int,
    tick: Int,
    startProfile: Profile,
    onOpenSettings: () -> Unit,
    modifier: Modifier,
    onProfileChange: (Profile) -> Unit,
    startOnSummary: Boolean = false,
    onSummaryChange: (Boolean) -> Unit = {},
    onLayoutChanged: () -> Unit = {},
    // The real repository, used by the store-change card and the pages;
    // defaults to [repo].
    realRepo: UsageRepository = repo,
    sample: Boolean = false,
    onEnterSample: () -> Unit = {},
    onExitSample: () -> Unit = {},
) {
    // Configured profiles only; with none configured, the first registered
    // profile stands in.
    val configured = repo.configuredProfiles()
    // registry().first() throws on an empty registry, so at least one profile must be registered.
    // This fallback also means pages is never empty.
    val configuredProfiles =
        if (configured.isEmpty()) listOf(repo.registry().first()) else configured
    // The "All" page (a null entry) leads the list when SummaryRank shows its
    // tab. Page i ↔ pages[i].
    val pages: List<Profile?> =
        (if (SummaryRank.tabShown(repo.configuredProfiles().size)) {
            // tabShown gets the count of truly configured profiles. With none configured it sees
            // 0, even though the fallback profile fills one page.
            listOf<Profile?>(null)
        } else {
            emptyList()
        }) + configuredProfiles
    // The page to show first, by STABLE key so the choice survives a change in
    // the list (providers signing in/out, the All page toggling).
    var selectedKey by rememberSaveable { mutableStateOf(if (startOnSummary) "__all__" else startProfile.key) }
    // A key missing from pages falls back to page 0. For example, with startOnSummary set but the
    // All tab hidden, "__all__" matches nothing and the first profile shows.
    val startPage =
        pages.indexOfFirst { (it?.key ?: "__all__") == selectedKey }.let { if (it < 0) 0 else it }
    val pagerState = rememberPagerState(initialPage = startPage, pageCount = { pages.size })

    // When the list changes, the saved key can land on a different index, and this moves the pager
    // there. The check skips a scroll when the pager already sits on that page.
    LaunchedEffect(startPage) {
        if (pagerState.currentPage != startPage) pagerState.scrollToPage(startPage)
    }
    // The settled page IS the truth — it follows a fling, a keyboard page key,
    // and a programmatic scroll alike, so the parent's record of the current tab
    // stays exact.
    LaunchedEffect(pagerState.currentPage, pages) {
        // Clamping keeps a stale currentPage usable after the list shrinks. For example, page 3
        // with only 2 pages left reads page 1. The range is valid because pages holds at least one
        // entry.
        val settled = pages.getOrNull(pagerState.currentPage.coerceIn(0, pages.lastIndex))
        // A null entry is the All page.
        if (settled == null && pages.isNotEmpty()) {
            selectedKey = "__all__"
            onSummaryChange(true)
        } else if (settled != null) {
            selectedKey = settled.key
            onSummaryChange(false)
            // The profile callback fires only for profile pages. Landing on All leaves the
            // parent's last profile as it was.
            onProfileChange(settled)
        }
    }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // On windows shorter than 480dp the top cards are not drawn above the
    // pager; the pages get told so instead.
    val compact = LocalWindowHeight.current < 480.dp
    // The credential store's live state; a change re-resolves the cards.
    val credentialState by CredentialStoreOpener.state.collectAsState()
    val cardContext = LocalContext.current
    // Read once for this composition; later changes to the cache settings are not picked up here.
    val cache = remember { repo.cacheSettings() }
    // Whether the weekly first notice is still pending.
    val weeklyPending = remember { mutableStateOf(cache.weeklyFirstNotice() == "pending") }
    val noticeCard: @Composable (Modifier) -> Unit = { cardModifier ->
        tabsSlot(cache, onLayoutChanged, repo, cardContext, weeklyPending, cardModifier)
    }
    val fillModifier = modifier.fillMaxSize()
    Column(modifier = fillModifier) {
      // On taller windows the sample banner and the top cards sit above the
      // tab strip.
      if (!compact) {
        // The top cards are capped narrower than the chart column below them.
        val chrome = Modifier
          .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
          .widthIn(max = ChartColumnMaxWidth - 40.dp)
          .fillMaxWidth()
        Column(
          modifier = Modifier.fillMaxWidth(),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // These draw in this order from top to bottom, and every card shares the same width and
          // padding.
          if (sample) SampleBannerSlot(onExitSample)
          DegradedStoreNotice(use24h, chrome)
          StoreChangeCard(realRepo, use24h, onOpenSettings, chrome)
          CrashCard(use24h, chrome)
          noticeCard(chrome)
        }
      }

      // The tab strip shows only when there is more than one page.
      if (pages.size > 1) {
        // Clamped for the same reason as the settled page, since positions[c] must exist for the
        // indicator.
        val c = pagerState.currentPage.coerceIn(0, pages.lastIndex)
        val activeColor = MaterialTheme.colorScheme.onSurface
        val stripContent = @Composable {
          pagerTabContent(pages, c, scope, context, pagerState, activeColor, repo)
        }
        // The shared tab strip with a custom indicator in the primary colour.
        ProfileTabStrip(
          selected = c,
          activeColor = activeColor,
          indicator = { positions ->
            with(TabRowDefaults) {
              SecondaryIndicator(
                modifier = Modifier.tabIndicatorOffset(positions[c]),
                color = MaterialTheme.colorScheme.primary,
              )
            }
          },
          labels = repo.cacheSettings().let { tabCache ->
            pages.map { profile ->
              @Composable { if (profile == null) AllTabLabel() else ProviderTabLabel(tabCache, profile) }
            }
          },
        ) {
          stripContent()
        }
      }

      // The pager owns the rest: horizontal swipe through the pages,
      // top-aligned so each page starts at the top of the pane.
      HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
      ) { pageIndex ->
        // Every page sits in the same column, capped at the chart column width.
        ContentColumn(maxWidth = ChartColumnMaxWidth) {
          // compact is passed through so a page can draw the top cards itself when they are not
          // shown above the pager.
          pageContent(
            compact, sample, onExitSample, use24h, realRepo, onOpenSettings, noticeCard, pages,
            pageIndex, repo, configuredProfiles, mode, showOverPace, tick, scope, context, pagerState,
            resetClock, density, chartSize, chartOrientation, layoutTick, onEnterSample, credentialState,
          )
        }
      }
    }
}

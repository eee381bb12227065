package com.dalvenor.claudeusage

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.CardId
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.ErrorKind
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.Density
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.Rooms
import com.dalvenor.claudeusage.ui.SampleEntry
import kotlinx.coroutines.launch

// The screen for one profile: remembered state for the profile, a gate on stored
// credentials, the usage cards with their expand and collapse controls, and the
// status line with any error notice below it.
@Composable
private fun ProfileScreen(
    repository: UsageRepository,
    profile: Profile,
    use24h: Boolean,
    mode: PaceText.Mode,
    resetClock: Boolean,
    showOverPace: Boolean,
    density: Density,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    layoutTick: Int,
    tick: Int,
    onOpenSettings: () -> Unit,
    onEnterSample: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val cache = remember { repository.cacheSettings() }
    var refreshing by remember { mutableStateOf(false) }
    var banner by remember { mutableStateOf<String?>(null) }

    // Kept per profile, so switching profiles starts from that profile's stored snapshot and not
    // the previous one's.
    var snapshot by remember(profile) { mutableStateOf(repository.snapshot(profile)) }
    // Re-read on every tick as well as on a profile change, so the screen picks up fetches that
    // did not start from this screen.
    LaunchedEffect(tick, profile) { snapshot = repository.snapshot(profile) }
    val data = snapshot.data
    // Keyed on fetchedAt, so the history points are read again only after a newer fetch lands, not
    // on every tick.
    val history = remember(profile, snapshot.fetchedAt) {
        repository.history().points(profile)
    }
    val serif = Rooms.forProvider(profile.provider).serifHeadline
    val compact = density == Density.COMPACT
    val credStore by CredentialStoreOpener.state.collectAsState()
    // Without credentials the screen shows nothing while the credential store is
    // degraded and not held; otherwise a card with the profile's label.
    if (!repository.hasCredentials(profile)) {
        // This returns before the status line, so no refresh control is shown either.
        if (credStore.degraded && !credStore.held) return
        val label = cache.profileLabel(profile)
        Card {
            Text(
                text = label,
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The sample entry is offered only outside sample mode and only while no profile is
        // configured at all.
        if (!repository.isSample() && repository.configuredProfiles().isEmpty()) {
            SampleEntry(onEnterSample)
        }
        return
    }

    if (data == null) {
        // A plan error gets no placeholder text.
        if (snapshot.lastStatusKind != ErrorKind.PLAN.key) {
            Text(
                text = "No data yet — try Refresh now.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
        }
    } else {
        val creditsOn = cache.creditsVisible(profile)
        // Credits reach the cards only when the data marks them reportable and the profile has
        // them switched on.
        val credits = data.credits?.takeIf { it.isReportable && creditsOn }
        val available = dataCards(data, creditsOn)
        // Re-read whenever the layout is edited (layoutTick).
        val layout = remember(profile, layoutTick) {
            cardOrderLayout(cache.layout(profile), cache.headline(profile))
        }
        val modelTiles = remember(profile, layoutTick) { cache.showModelLimits(profile) }
        val deck = drawnCards(layout, available)
        val cards = deck.main
        val more = deck.folded
        val headlineSwap = tileStartsOnFive(layout, data.session != null)
        // Two independent disclosures: whether the folded cards are shown, and which
        // cards are open.
        var showMore by remember(profile) { mutableStateOf(false) }
        // Seeded from the stored per-profile open state; toggles of main cards are written back at
        // once.
        var expanded by remember(profile) {
            mutableStateOf(
                CardId.entries.filter { cache.expanded(profile, it) }.toSet(),
            )
        }
        // Open state of the folded cards, kept apart from the main cards and only
        // for this session.
        var moreExpanded by remember(profile) { mutableStateOf(emptySet<CardId>()) }
        val rowExpansion: (CardId, reveal: Boolean) -> Boolean = { id, reveal ->
            if (reveal) id in moreExpanded else id in expanded
        }
        val onToggleCollapse: (CardId, reveal: Boolean) -> Unit = { id, reveal ->
            if (reveal) {
                // Folded cards toggle only in this set and are never written to the cache.
                moreExpanded = if (id in moreExpanded) moreExpanded - id else moreExpanded + id
            } else {
                // The new state is decided before the set changes, so the stored value matches
                // what the card now shows.
                val open = id !in expanded
                expanded = if (open) expanded + id else expanded - id
                cache.setExpanded(profile, id, open)
            }
        }
        var chartSelection by remember(profile) {
            mutableStateOf(cache.weeklyChart(profile))
        }
        val modelCaps = data.modelCaps
        // The saved chart choice is checked against the model names in the current data.
        val chartModel = weeklyChartSelection(chartSelection, modelCaps.map { it.modelName })

        // Renders one card of the arrangement; the Boolean tells whether it sits in
        // the folded part.
        val card: @Composable (CardId, Boolean) -> Unit = @Composable { memberId, reveal ->
            MainCard(
                id = memberId,
                compact = compact,
                data = data,
                history = history,
                expanded = rowExpansion(memberId, reveal),
                onToggleExpand = { onToggleCollapse(memberId, reveal) },
                chartSelection = chartModel,
                onSelectChart = { model ->
                    chartSelection = model
                    cache.setWeeklyChart(profile, model)
                },
                profile = profile,
                use24h = use24h,
                mode = mode,
                resetClock = resetClock,
                showOverPace = showOverPace,
                chartSize = chartSize,
                chartOrientation = chartOrientation,
                showModelLimits = modelTiles,
                tileStartsOnFive = headlineSwap,
                credits = credits,
                serifHeadline = serif,
            )
        }
        for ((slot, memberId) in cards.withIndex()) {
            // Spacing goes only between cards, never above the first one.
            if (slot > 0) Spacer(Modifier.height(12.dp))
            card(memberId, false)
        }
        if (more.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // The count shown is the number of folded cards.
            MoreDisclosure(showMore, more.size, { showMore = !showMore })
            if (showMore) {
                for (memberId in more) {
                    Spacer(Modifier.height(8.dp))
                    card(memberId, true)
                }
            }
        }
        if (available.isEmpty()) {
            Text(
                text = "This account reports no usage windows right now.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(16.dp))
    }

    // Current time, taken again on each tick.
    val syncTick = remember(tick) { System.currentTimeMillis() }
    StatusLine(
        snapshot.fetchedAt,
        snapshot.lastAttemptAt,
        snapshot.lastStatus == "OK",
        refreshing,
        syncTick,
        repository.isSample(),
        {
            // The refresh result replaces the banner, so a null result clears any earlier message.
            scope.launch {
                refreshing = true
                banner = repository.refresh(profile)
                // The snapshot is read again after the refresh so the cards and the status line
                // show the fetch that just ran.
                snapshot = repository.snapshot(profile)
                refreshing = false
            }
        },
    )
    banner?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }
    // Any status other than "OK" brings up the notice, including the backoff time stored for this
    // profile.
    if (snapshot.lastStatus != "OK") {
        Spacer(Modifier.height(6.dp))
        ErrorNotice(snapshot, profile.provider, cache.backoffUntil(profile), use24h, onOpenSettings)
    }
}

/*
 * Builds the "All" page. summaryRows turns each profile's latest snapshot and history into a
 * SummaryRank.Entry. SummaryRank.ordered sorts and groups those entries by the stored summary
 * order, and the result is mapped back into SummaryRowModel rows. SummaryScreen filters the
 * profiles by tag, then feeds the rows to both the pace map and a list of cards. It reruns
 * summaryRows whenever tick, the profile list or the filter in force changes. The filter choice
 * and the map layers are written to the cache settings as well as held in Compose state, while the
 * pinned map entry lives only in state.
 */
package com.dalvenor.claudeusage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.AccountRead
import com.dalvenor.claudeusage.data.HistoryStore
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.SummaryFilters
import com.dalvenor.claudeusage.data.SummaryRank
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.AppPace
import com.dalvenor.claudeusage.ui.PaceMapCard
import com.dalvenor.claudeusage.ui.PaceMapRules
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.SummaryFilterControl
import com.dalvenor.claudeusage.ui.SummaryRows
import com.dalvenor.claudeusage.ui.appDark

/** One row per profile, in the stored summary order, with its group, weekly clock and weekly samples. */
fun summaryRows(
    repo: UsageRepository,
    profiles: List<Profile>,
    history: Map<Profile, List<HistoryStore.Point>>,
    nowMs: Long = System.currentTimeMillis(),
): List<SummaryRowModel> {
    val cache = repo.cacheSettings()
    // Ranked entries carry only the key, so this map turns them back into profiles; if two
    // profiles share a key, the last one wins.
    val byKey = profiles.associateBy { it.key }
    // Every time here is measured against the one nowMs, so all entries in a call share the same
    // instant.
    val entries = profiles.map { p ->
        val data = repo.snapshot(p).data
        // Remaining times are the reset instant minus nowMs, so a weekly reset 3 hours after nowMs
        // gives 10,800,000. They are null when the snapshot has no reset time.
        SummaryRank.Entry(
            key = p.key,
            usedPct = data?.weekly?.percent,
            elapsedPct = elapsedPct(data?.weekly, WEEK_LENGTH_MS, nowMs),
            msUntilReset = data?.weekly?.resetsAt?.let { it.toEpochMilli() - nowMs },
            sessionBinding = AccountRead.sessionBinding(data, AccountRead.sessionHitsLimitAtMs(data, history[p].orEmpty(), nowMs)),
            sessionMsUntilReset = data?.session?.resetsAt?.let { it.toEpochMilli() - nowMs },
        )
    }
    // Each row reuses its entry's elapsedPct rather than computing it again, and takes its group
    // from the ranking. Its samples keep only the history points that have a weekly percent, as
    // (atMs, percent) pairs.
    return SummaryRank.ordered(entries, cache.summaryOrder()).map { ranked ->
        val p = byKey.getValue(ranked.entry.key)
        SummaryRowModel(
            p, cache.profileLabel(p), repo.snapshot(p).data, ranked.entry.elapsedPct, ranked.group,
            history[p].orEmpty().mapNotNull { pt -> pt.weeklyPct?.let { pt.atMs to it } },
        )
    }
}

/** The "All" page: the tag filter, the pace map and one row per account; a tap opens that account's tab. */
@Composable
fun SummaryScreen(
    repository: UsageRepository,
    profiles: List<Profile>,
    mode: PaceText.Mode,
    use24h: Boolean,
    showOverPace: Boolean,
    tick: Int,
    onProfileClick: (Profile) -> Unit,
) {
    val cache = remember(repository) { repository.cacheSettings() }
    val dark = appDark()
    // Holds the stored filter key. onChoose updates both the cache and this state, so the screen
    // recomposes with the new choice.
    var stored by remember { mutableStateOf(cache.summaryFilterStored()) }
    var layers by remember { mutableStateOf(cache.mapLayers()) }
    // The pinned map entry is kept in state only, so it is lost when this composable leaves
    // composition.
    var pinned by remember { mutableStateOf<String?>(null) }
    val tags = profiles.map { cache.tag(it) }
    // The filter actually applied is worked out afresh on each recomposition from the stored
    // choice and the current tags.
    val filter = SummaryFilters.inForce(stored, tags)
    // tick serves only as a key: when it changes, summaryRows runs again and re-reads snapshots
    // and history, even if profiles and filter are unchanged.
    val rows = remember(tick, profiles, filter) {
        val shown = profiles.filter { filter.matches(cache.tag(it)) }
        summaryRows(repository, shown, shown.associateWith { repository.history().points(it) })
    }
    if (SummaryFilters.controlShown(profiles.size)) {
        // Whether an option is enabled, and its count, are judged over every profile's tag, not
        // just the rows now shown.
        SummaryFilterControl(
            current = filter,
            enabled = { SummaryFilters.enabled(it, tags) },
            count = { f -> tags.count { f.matches(it) } },
            onChoose = { cache.setSummaryFilter(it); stored = it.key },
            onDisabledTap = {},
            fill = true,
        )
        Spacer(Modifier.height(12.dp))
    }
    // Only rows whose mapEntry is non-null appear on the map. onOpen does nothing for a key that
    // is not among the current rows.
    PaceMapCard(
        entries = rows.mapNotNull { it.mapEntry(Palette.color(Palette.accentName(cache, it.profile), dark), use24h) },
        foot = PaceMapRules.foot(rows.map { PaceMapRules.Account(it.used, it.clocked) }),
        layers = layers,
        onLayers = { layers = it; cache.setMapLayers(it) },
        mode = mode,
        plotHeight = 220.dp,
        pinned = pinned,
        onPin = { pinned = it },
        onOpen = { key -> rows.firstOrNull { it.profile.key == key }?.let { onProfileClick(it.profile) } },
    )
    for (row in rows) {
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth().clickable { onProfileClick(row.profile) }) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // The suffix, when present, follows the figure after one space; a null suffix
                // leaves the figure alone.
                val (figure, suffix) = AppPace.figure(row.used, row.elapsed, mode)
                Row {
                    Text(row.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    Text(figure + (suffix?.let { " $it" } ?: ""), style = MaterialTheme.typography.titleSmall)
                }
                // A row with no snapshot data reads "No reading yet". HELD rows describe the
                // session alongside the weekly window. Other rows use the pace line when there is
                // one, else plain words built from used and elapsed.
                val line = when {
                    row.data == null -> "No reading yet"
                    row.group == SummaryRank.Group.HELD -> SummaryRows.heldWords(row.data.session, row.weekly, use24h)
                    else -> SummaryRows.paceLine(row.weekly, use24h)?.text ?: SummaryRows.words(row.weekly, row.elapsed, use24h)
                }
                Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

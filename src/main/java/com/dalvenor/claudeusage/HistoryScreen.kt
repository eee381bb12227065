/*
 * Shows one configured account's readings grouped into local calendar days, newest day first, with
 * a chip row for switching accounts. The chosen key starts from LastAccount and falls back to the
 * first profile when it matches none. Each change of the resolved profile goes to onProfileChange
 * from a LaunchedEffect. The day list is rebuilt only when the profile or reloadTick changes, so a
 * caller bumps reloadTick to have the repository's history read again.
 */
package com.dalvenor.claudeusage

import android.text.format.DateFormat
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.Fmt
import java.time.Instant
import java.time.ZoneId

/** An account's usage history, newest day first: the day's 5-hour peak and its last weekly reading. */
@Composable
fun HistoryScreen(repository: UsageRepository, reloadTick: Int, onProfileChange: (Profile) -> Unit) {
    val context = LocalContext.current
    val profiles = repository.configuredProfiles()
    // The early return comes before any remember call, so the chips and day list never see an
    // empty list, and profiles.first() below can't throw.
    if (profiles.isEmpty()) {
        Text("No history yet: add an account in Settings.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    val cache = remember(repository) { repository.cacheSettings() }
    // Opens on the last account viewed; the pick restyles the screen through onProfileChange.
    var key by remember { mutableStateOf(LastAccount.get(context)) }
    // A stored key that matches no configured profile, such as one for a removed account, falls
    // back to the first profile instead of failing.
    val profile = profiles.firstOrNull { it.key == key } ?: profiles.first()
    // Keyed on the profile, so the callback runs after composition once per switch, not on every
    // recomposition.
    LaunchedEffect(profile) { onProfileChange(profile) }
    FlowRow {
        for (p in profiles) {
            FilterChip(
                selected = p == profile,
                onClick = { key = p.key },
                label = { Text(cache.profileLabel(p)) },
                modifier = Modifier.padding(end = 8.dp),
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    val days = remember(profile, reloadTick) {
        // Days follow the device's current zone: readings at 23:30 and 00:30 local time land on
        // two days, and the reverse-ordered sorted map puts the latest date first.
        val zone = ZoneId.systemDefault()
        repository.history().points(profile)
            .groupBy { Instant.ofEpochMilli(it.atMs).atZone(zone).toLocalDate() }
            .toSortedMap(reverseOrder())
    }
    if (days.isEmpty()) Text("No readings yet.", style = MaterialTheme.typography.bodyMedium)
    val use24h = DateFormat.is24HourFormat(context)
    for ((_, points) in days) {
        // groupBy never makes an empty group, so maxBy can't throw. The weekly figure is the
        // latest reading's, but the 5-hour figure is the day's highest: readings of 40, 85.9 and
        // 60 show a peak of 85, because toInt truncates.
        val last = points.maxBy { it.atMs }
        val sessionPeak = points.mapNotNull { it.sessionPct }.maxOrNull()
        Text(
            Fmt.dayTime(Instant.ofEpochMilli(last.atMs), use24h) +
                (sessionPeak?.let { " · 5-hour peak ${it.toInt()}%" } ?: "") +
                (last.weeklyPct?.let { " · weekly ${it.toInt()}%" } ?: ""),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 4.dp),
        )
    }
}

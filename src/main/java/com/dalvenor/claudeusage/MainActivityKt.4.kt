package com.dalvenor.claudeusage

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.channel.Channel
import com.dalvenor.claudeusage.data.ErrorKind
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.QuickLinks
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.SyntheticSeries
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.widgets.WidgetHost

@Composable
internal fun errorNoticeContent(
    kind: ErrorKind,
    provider: Provider,
    color: Color,
    text: String,
    context: Context,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title names the failure for this provider.
        Text(kind.title(provider), style = MaterialTheme.typography.bodyMedium, color = color, fontWeight = FontWeight.SemiBold)
        Text(
            text,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            color = color.copy(alpha = 0.8f),
        )
        // Recovery action per failure kind; other kinds show nothing.
        when (kind) {
            ErrorKind.AUTH -> TextButton(onClick = onAction) { Text("Sign in again") }
            // This kind's action is built by Channel, which receives the same onAction the sign-in
            // button gets.
            ErrorKind.INVALID_RESPONSE -> Channel.InvalidResponseAction(onAction)
            ErrorKind.NETWORK, ErrorKind.SERVER -> {
                // Keyed on context and provider, so the click lambda keeps its identity across
                // recompositions and is rebuilt only when either changes.
                val openStatus = remember(context, provider) {
                    { openInBrowser(context, QuickLinks.statusUrl(provider), null) }
                }
                TextButton(onClick = openStatus) { Text(QuickLinks.statusLabel(provider)) }
            }
            // Open where the provider's plans are listed.
            ErrorKind.PLAN -> {
                val openPlans = remember(context, provider) {
                    { openInBrowser(context, QuickLinks.plansUrl(provider), null) }
                }
                TextButton(onClick = openPlans) { Text(QuickLinks.plansLabel(provider)) }
            }
            else -> Unit
        }
    }
}

/**
 * Renders the given profile's account to a shareable card bitmap, or returns
 * null when no widget account matches the profile.
 */
internal fun renderShareCard(
    context: Context,
    repo: UsageRepository,
    cache: UsageCache,
    profile: Profile,
    dark: Boolean,
    usageLeft: Boolean,
    showOverPace: Boolean,
): Bitmap? {
    // Clearing runs before any early return, so share files are cleared even when this returns
    // null.
    com.dalvenor.claudeusage.share.ShareCard.Files.clear(context)
    val synthetic = com.dalvenor.claudeusage.data.SyntheticSeries.isOn()
    val histPoints = repo.history().points(profile)
    // Accounts are matched by key; with no match, nothing is rendered and the result is null.
    val account = WidgetHost.accounts(
        context, cache, dark, false,
    ).find { it.key == profile.key } ?: return null
    // Whether the session limit binds, from the account's data and its history.
    val binding = com.dalvenor.claudeusage.data.AccountRead.sessionBinding(
        account.data,
        com.dalvenor.claudeusage.data.AccountRead.sessionHitsLimitAtMs(account.data, histPoints),
    )
    val model = com.dalvenor.claudeusage.share.ShareCard.model(
        account,
        histPoints,
        dark,
        usageLeft,
        showOverPace,
        account.synthetic || synthetic || SampleMode.isOn(),
        cache.headline(profile),
        binding,
    )
    return com.dalvenor.claudeusage.share.ShareCard.render(context, model)
}

/**
 * Renders the summary of the configured accounts that pass the saved summary
 * filter to a shareable image, or returns null when no row has a reading.
 */
internal fun renderSummaryCard(
    context: Context,
    repo: UsageRepository,
    cache: UsageCache,
    dark: Boolean,
    mode: PaceText.Mode,
    use24h: Boolean,
    showOverPace: Boolean,
): Bitmap? {
    // Clearing runs before the reading check, so it happens even when this returns null.
    com.dalvenor.claudeusage.share.ShareCard.Files.clear(context)
    val profiles = repo.configuredProfiles()
    val filter = cache.summaryFilter(profiles)
    val shown = profiles.filter { filter.matches(cache.tag(it)) }
    val rows = summaryRows(
        repo,
        shown,
        shown.associateWith { repo.history().points(it) },
    )
    // Returning here skips building accounts and the model when no row has a reading.
    if (!com.dalvenor.claudeusage.share.SummarySnapshot.hasReading(rows)) return null
    val accounts = WidgetHost.accounts(context, cache, dark, false)
    val model = com.dalvenor.claudeusage.share.SummarySnapshot.model(
        accounts = accounts,
        rows = rows,
        tags = shown.associate { it.key to cache.tag(it) },
        filter = filter,
        order = cache.summaryOrder(),
        layers = cache.mapLayers(),
        mode = mode,
        use24h = use24h,
        dark = dark,
        showOverPace = showOverPace,
        hideIdentity = SyntheticSeries.isOn() || SampleMode.isOn() ||
            accounts.any { it.synthetic && shown.any { p -> p.key == it.key } },
        accentOf = { row -> Palette.color(Palette.accentName(cache, row.profile), dark) },
        tagMarks = cache.tagMarks(),
    )
    return com.dalvenor.claudeusage.share.SummarySnapshot.render(context, model)
}

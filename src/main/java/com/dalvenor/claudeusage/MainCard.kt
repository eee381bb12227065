/*
 * Turns a UsageData snapshot and a stored CardLayout into the dashboard's cards. dataCards picks
 * the cards the data can fill, cardOrderLayout swaps the session and weekly cards to follow the
 * headline rule, and drawnCards splits the available ones at the fold. MainCard then draws each
 * id: the lead window becomes the account tile when both windows exist, and other windows go
 * through WindowBody. elapsedPct is the shared pace input, the share of a window already gone,
 * which AppPace and the ring set against the usage percent. The tile's face is a remembered flip
 * state that a tap on the ring toggles.
 */
package com.dalvenor.claudeusage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.CardId
import com.dalvenor.claudeusage.data.CardLayout
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.HeadlineRule
import com.dalvenor.claudeusage.data.HeadlineSurface
import com.dalvenor.claudeusage.data.HistoryStore
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.Projection
import com.dalvenor.claudeusage.data.SpendCredits
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import com.dalvenor.claudeusage.data.WindowKind
import com.dalvenor.claudeusage.ui.AppPace
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.GrammarRing
import com.dalvenor.claudeusage.ui.GrammarRingBox
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.UsageSparkline
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.appDark

/**
 * Fallback lengths for a window without its own lengthMs: 5 hours is 18,000,000 ms and 7 days is
 * 604,800,000 ms.
 */
internal const val SESSION_LENGTH_MS = 5L * 60 * 60 * 1000
internal const val WEEK_LENGTH_MS = 7L * 24 * 60 * 60 * 1000

/** Percent of [window] gone by [nowMs], from its reset time and length; null without a reset time. */
internal fun elapsedPct(window: UsageWindow?, lengthMs: Long, nowMs: Long = System.currentTimeMillis()): Double? {
    // A null window or a window with no reset time gives null, which callers pass on as an unknown
    // elapsed share.
    val reset = window?.resetsAt?.toEpochMilli() ?: return null
    val length = window.lengthMs ?: lengthMs
    // Time left divided by the length is the fraction still to run. For a 5-hour window resetting
    // in 2 hours: 100 × (1 − 7,200,000 / 18,000,000) = 60. The clamp holds a reset already past at
    // 100 and a reset more than one length away at 0.
    return (100.0 * (1.0 - (reset - nowMs).toDouble() / length)).coerceIn(0.0, 100.0)
}

/** The cards [data] can fill: each window present, the model caps, and the credits when opted in. */
fun dataCards(data: UsageData?, creditsOn: Boolean): Set<CardId> {
    // Without data no card is offered, so the dashboard draws nothing.
    if (data == null) return emptySet()
    return buildSet {
        if (data.session != null) add(CardId.SESSION)
        if (data.weekly != null) add(CardId.WEEKLY)
        if (data.modelCaps.isNotEmpty()) add(CardId.MODELS)
        // The credits card needs both the user's opt-in and credits marked reportable; null
        // credits count as not reportable.
        if (creditsOn && data.credits?.isReportable == true) add(CardId.CREDITS)
    }
}

/** The stored [layout] with the session and weekly cards ordered by the headline's card-order rule. */
fun cardOrderLayout(layout: CardLayout, headline: Headline): CardLayout {
    // Only a SESSION answer from the card-order rule puts the session card first; any other answer
    // makes weekly the lead.
    val sessionLeads = HeadlineRule.lead(headline, HeadlineSurface.CARD_ORDER, true, false) == WindowKind.SESSION
    val lead = if (sessionLeads) CardId.SESSION else CardId.WEEKLY
    val other = if (sessionLeads) CardId.WEEKLY else CardId.SESSION
    // indexOf gives -1 for a card missing from the order, and the check below then leaves the
    // layout as it is.
    val i = layout.order.indexOf(lead)
    val j = layout.order.indexOf(other)
    // The two swap places, so the rest of the order and the fold stay where the user put them.
    if (i < 0 || j < 0 || i < j) return layout
    // The two slots trade contents. Example: the order [WEEKLY, MODELS, SESSION] with session
    // leading gives i = 2 and j = 0, so the result is [SESSION, MODELS, WEEKLY] and the fold index
    // is unchanged.
    return layout.copy(order = layout.order.toMutableList().also { it[j] = lead; it[i] = other })
}

/** The available cards in layout order, split at the fold; available cards the layout lacks join the main set. */
fun drawnCards(layout: CardLayout, available: Set<CardId>): DrawnCards = DrawnCards(
    main = layout.order.take(layout.foldAt).filter { it in available } + available.filter { it !in layout.order },
    folded = layout.order.drop(layout.foldAt).filter { it in available },
)

/** Whether the tile opens on the five-hour face: a session exists and comes before weekly. */
fun tileStartsOnFive(layout: CardLayout, hasSession: Boolean): Boolean {
    val s = layout.order.indexOf(CardId.SESSION)
    val w = layout.order.indexOf(CardId.WEEKLY)
    // The tile opens on five hours only when session data exists, SESSION is in the order, and
    // WEEKLY is either missing (-1) or placed after it.
    return hasSession && s >= 0 && (w < 0 || s < w)
}

/** The saved weekly-chart model while it is still reported; otherwise null (the overall weekly chart). */
fun weeklyChartSelection(saved: String?, models: List<String>): String? = saved?.takeIf { it in models }

/** "More (n)" / "Less": shows or hides the cards folded behind More. */
@Composable
fun MoreDisclosure(open: Boolean, count: Int, onToggle: () -> Unit) {
    // The count shows only while the section is closed; once it is open the button reads Less.
    TextButton(onClick = onToggle) { Text(if (open) "Less ▴" else "More ($count) ▾") }
}

/**
 * One dashboard card: the lead window as the account tile, the other window, the model caps or
 * the spend credits. Tapping toggles its expansion (history and the weekly chart's model).
 */
@Composable
fun MainCard(
    id: CardId,
    compact: Boolean,
    data: UsageData,
    history: List<HistoryStore.Point>,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    chartSelection: String?,
    onSelectChart: (String?) -> Unit,
    profile: Profile,
    use24h: Boolean,
    mode: PaceText.Mode,
    resetClock: Boolean,
    showOverPace: Boolean,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    showModelLimits: Boolean,
    tileStartsOnFive: Boolean,
    credits: SpendCredits?,
    serifHeadline: Boolean,
) {
    val dark = appDark()
    // The provider's theme name is the accent name that Palette turns into a colour for the tile
    // and chart.
    val accent = profile.provider.themeName
    val pad = if (compact) 12.dp else 16.dp
    // The serif option swaps only the font family; size and weight stay those of the theme's
    // titleMedium.
    val titleStyle = if (serifHeadline) MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Serif)
    else MaterialTheme.typography.titleMedium
    Card(Modifier.fillMaxWidth().clickable(onClick = onToggleExpand)) {
        Column(Modifier.padding(pad)) {
            val session = data.session
            val weekly = data.weekly
            // The tile takes the slot of whichever window tileStartsOnFive puts first; the other
            // window's id falls through to the plain WindowBody branches.
            val lead = if (tileStartsOnFive) CardId.SESSION else CardId.WEEKLY
            when {
                // The tile needs both windows. If either is null, the lead id is drawn by the
                // SESSION or WEEKLY branch below.
                id == lead && session != null && weekly != null -> {
                    // A session with no percent is forecast from 0.
                    val sessionPct = session.percent ?: 0.0
                    val samples = history.mapNotNull { p -> p.sessionPct?.let { p.atMs to it } }
                    // Without a reset time there is no end to project to, so the estimate holds
                    // the current percent and null.
                    val proj = session.resetsAt?.let {
                        Projection.forecast(samples, it.toEpochMilli(), sessionPct, SESSION_LENGTH_MS, System.currentTimeMillis())
                    } ?: Projection.Estimate(sessionPct, null)
                    // Keyed on the profile and the layout's start face, so the face returns to the
                    // layout's choice when either changes, but a tap's flip survives other
                    // recompositions.
                    val flip = remember(profile, tileStartsOnFive) { mutableStateOf(tileStartsOnFive) }
                    val weekElapsed = elapsedPct(weekly, WEEK_LENGTH_MS)
                    // The block returned by accountTileBody runs with this Column as receiver.
                    // flip is passed in two positions, and the tone compares weekly.percent with
                    // the share of the week gone.
                    accountTileBody(
                        compact, data, dark, session, weekly, proj, "", emptyList<Any>(), accent, expanded,
                        flip, onSelectChart, history.mapNotNull { it.weeklyPct }, mode, showOverPace, chartSize,
                        chartOrientation, 0, null, 0L, "", GrammarRing.State.NORMAL,
                        PaceText.vsPaceTone(weekly.percent, weekElapsed), false, null, use24h, history.size, flip, history,
                    ).invoke(this)
                }
                id == CardId.SESSION -> WindowBody("5-hour session", session, SESSION_LENGTH_MS, mode, use24h, resetClock, titleStyle)
                id == CardId.WEEKLY -> WindowBody("Weekly", weekly, WEEK_LENGTH_MS, mode, use24h, resetClock, titleStyle)
                id == CardId.MODELS -> {
                    Text("Model limits", style = titleStyle)
                    // The Model limits title is drawn even when showModelLimits is off; only the
                    // per-model lines are hidden. Each cap is paced against its own lengthMs, or
                    // against the 7-day fallback when it has none.
                    if (showModelLimits) for (cap in data.modelCaps) {
                        val (figure, suffix) = AppPace.figure(cap.window.percent, elapsedPct(cap.window, WEEK_LENGTH_MS), mode)
                        Text("${cap.modelName}: $figure${suffix?.let { " $it" } ?: ""}")
                    }
                }
                else -> {
                    // Every id not matched above, CREDITS included, lands here.
                    Text("Extra usage", style = titleStyle)
                    // Null credits leave just the title.
                    credits?.let { Text(creditsLine(it)) }
                }
            }
            // Only the session and weekly cards expand into a chart; an expanded MODELS or credits
            // card adds nothing.
            if (expanded && (id == CardId.SESSION || id == CardId.WEEKLY)) {
                // The window's readings within [reset - length, reset]: the weekly card charts the selected
                // model's cap when one is chosen.
                val onSession = id == CardId.SESSION
                // The session card ignores any chart selection.
                val model = chartSelection.takeIf { !onSession }
                // A selected model whose cap is no longer in modelCaps falls back to the overall
                // weekly window.
                val window = if (onSession) data.session
                else data.modelCaps.firstOrNull { it.modelName == model }?.window ?: data.weekly
                val length = window?.lengthMs ?: if (onSession) SESSION_LENGTH_MS else WEEK_LENGTH_MS
                // Without a reset time the chart ends now, so it covers the one length just past.
                val end = window?.resetsAt?.toEpochMilli() ?: System.currentTimeMillis()
                // Only points inside the closed range [end − length, end] are kept, and a point
                // without a value for the charted series is dropped. A weekly window resetting at
                // day 7 charts readings from day 0 to day 7, both ends included.
                val samples = history.filter { it.atMs in end - length..end }.mapNotNull { p ->
                    (if (onSession) p.sessionPct else if (model != null) p.modelPct[model] else p.weeklyPct)?.let { p.atMs to it }
                }
                // The line takes the accent colour, while the bar colour also depends on the
                // window's current percent.
                val tint = Palette.color(accent, dark)
                UsageSparkline(
                    samples, end - length, end, Palette.barColor(window?.percent, tint, dark), tint, dark, use24h,
                    chartSize, chartOrientation,
                )
                // The weekly card charts the overall week or one model's cap.
                if (id == CardId.WEEKLY && data.modelCaps.isNotEmpty()) {
                    // The choices start with null, shown as All models. The tick marks the entry
                    // equal to chartSelection, so with nothing saved All models is ticked.
                    FlowRow {
                        (listOf<String?>(null) + data.modelCaps.map { it.modelName }).forEach { m ->
                            TextButton(onClick = { onSelectChart(m) }) {
                                Text((m ?: "All models") + if (m == chartSelection) " ✓" else "")
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A window's title, figure and pace or reset line. */
@Composable
private fun WindowBody(
    title: String,
    window: UsageWindow?,
    lengthMs: Long,
    mode: PaceText.Mode,
    use24h: Boolean,
    resetClock: Boolean,
    titleStyle: androidx.compose.ui.text.TextStyle,
) {
    // Figure and pace follow the same route as the tile's face, but with no forecast.
    val elapsed = elapsedPct(window, lengthMs)
    val (figure, suffix) = AppPace.figure(window?.percent, elapsed, mode)
    Text(title, style = titleStyle)
    Text(figure + (suffix?.let { " $it" } ?: ""), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
    // A window counts as the session one when its length equals SESSION_LENGTH_MS; the session
    // line gets no projection here, and the weekly line gets the elapsed share.
    val line = if (lengthMs == SESSION_LENGTH_MS) AppPace.sessionFolded(window, null, use24h) else AppPace.weeklyFolded(window, elapsed, use24h)
    Text(line.text, style = MaterialTheme.typography.bodyMedium)
    // resetClock shows the reset as a clock time beside the relative line.
    if (resetClock && window?.resetsAt != null) Text("Resets ${Fmt.dayTime(window.resetsAt, use24h)}", style = MaterialTheme.typography.bodySmall)
}

private fun creditsLine(c: SpendCredits): String {
    // Amounts are stored in minor units with a decimal exponent; exponent 2 gives a scale of 100.
    val scale = Math.pow(10.0, c.exponent.toDouble())
    // Example: 12345 minor with exponent 2 and currency EUR formats as "123.45 EUR". String.format
    // uses the default locale, so the decimal mark can be a comma.
    fun money(minor: Long) = "%.2f %s".format(minor / scale, c.currency)
    // The limit part appears only when hasLimit is true and limitMinor is non-null; otherwise the
    // line is just the amount and "spent".
    return money(c.usedMinor) + (c.limitMinor?.takeIf { c.hasLimit }?.let { " of ${money(it)}" } ?: "") + " spent"
}

/**
 * The account tile's column: the ring and figure of the face in front (5-hour or weekly, flipped
 * by a tap on the ring), its pace line, and the forecast on the 5-hour face.
 */
@Composable
fun ColumnScope.accountTileContent(
    compact: Boolean,
    data: UsageData,
    dark: Boolean,
    session: UsageWindow,
    weekly: UsageWindow,
    proj: Projection.Estimate,
    wallUri: String,
    pins: List<*>,
    accent: String,
    glanceOn: Boolean,
    toggleState: MutableState<*>,
    onChange: Function1<*, *>,
    weekSpark: List<*>,
    mode: PaceText.Mode,
    showOverPace: Boolean,
    chartSize: ChartSize,
    chartOrientation: ChartOrientation,
    index: Int,
    monthBudgetGoal: Double?,
    remindAlertedAt: Long,
    remindLabel: String,
    ringState: GrammarRing.State,
    vsTone: PaceText.VsTone,
    glassSurface: Boolean,
    tint: Color?,
    use24h: Boolean,
    count: Int,
    flipState: MutableState<*>,
    history: List<*>,
) {
    // flipState is passed without a type and cast to a Boolean state here. Any other content would
    // raise a ClassCastException at the first read below, not at the cast.
    @Suppress("UNCHECKED_CAST")
    val onFive = flipState as MutableState<Boolean>
    // Window, fallback length and elapsed share all follow the face in front, so flipping changes
    // every figure together.
    val window = if (onFive.value) session else weekly
    val length = if (onFive.value) SESSION_LENGTH_MS else WEEK_LENGTH_MS
    val elapsed = elapsedPct(window, length)
    val (figure, suffix) = AppPace.figure(window.percent, elapsed, mode)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The ring's accent is tint when one is given, else the palette colour for the accent
        // name. Its description repeats the face, figure and suffix for screen readers. A tap on
        // the ring flips only the face.
        GrammarRingBox(
            size = if (compact) 56.dp else 72.dp,
            pct = window.percent,
            elapsed = elapsed,
            accent = tint ?: Palette.color(accent, dark),
            figure = figure,
            description = (if (onFive.value) "5-hour" else "Weekly") + " usage $figure" + (suffix?.let { " $it" } ?: ""),
            modifier = Modifier.clickable { onFive.value = !onFive.value },
            state = ringState,
            showOverPace = showOverPace,
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(if (onFive.value) "5-hour session" else "Weekly", style = MaterialTheme.typography.titleMedium)
            // The suffix from AppPace.figure also appears under the title when there is one.
            suffix?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Only the 5-hour face passes the forecast; the weekly face passes its elapsed share.
            val line = if (onFive.value) AppPace.sessionFolded(window, proj, use24h)
            else AppPace.weeklyFolded(window, elapsed, use24h)
            Text(line.text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/*
 * Wraps one SharedPreferences file in typed getters and setters: app-wide settings sit under plain
 * keys, and per-account values sit under keys prefixed "p.<profile key>.", so clear can drop an
 * account by prefix. Most setters open their own editor and apply it asynchronously, while map
 * layers, update results, fetch success or error and token meta write several keys in one edit.
 * Enum-valued settings are stored as their key strings and read back through each enum's fromKey,
 * with null passed when nothing is stored. UsageRepository records every fetch outcome here, and
 * the failure count kept by saveError sets how long its backoff is.
 */
package com.dalvenor.claudeusage.data

import android.content.Context
import android.content.SharedPreferences
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.Density
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.UsageEndMark

/**
 * The persisted settings and the per-account cache: the last fetch's raw answer, its status, the
 * account's sign-in meta and its display choices. Every value has a default.
 */
class UsageCache private constructor(
    private val prefs: SharedPreferences,
    private val registry: () -> ProfileRegistry,
) {
    /**
     * The registry is passed as a lambda, so a ProfileRegistry is built only when
     * settleWeeklyFirstNotice calls it, and a fresh one is built on each call.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE),
        { ProfileRegistry(context.applicationContext) },
    )

    // ── app-wide settings ──────────────────────────────────────────────────
    fun themeColorName(): String = prefs.getString(THEME_COLOR, PER_PROVIDER)!!
    /**
     * An accent name; the read side falls back to PER_PROVIDER when none is stored.
     */
    fun setThemeColorName(name: String) = put(THEME_COLOR, name)
    /** "system", "light" or "dark". */
    fun themeMode(): String = prefs.getString(THEME_MODE, "system")!!
    fun setThemeMode(mode: String) = put(THEME_MODE, mode)
    /** "system", "12h" or "24h". */
    fun timeFormat(): String = prefs.getString(TIME_FORMAT, "system")!!
    fun setTimeFormat(format: String) = put(TIME_FORMAT, format)
    fun usageMode(): PaceText.Mode = PaceText.Mode.fromKey(prefs.getString(USAGE_MODE, null))
    fun setUsageMode(mode: PaceText.Mode) = put(USAGE_MODE, mode.key)
    fun usageEndMark(): UsageEndMark = UsageEndMark.fromKey(prefs.getString(END_MARK, null))
    fun setUsageEndMark(mark: UsageEndMark) = put(END_MARK, mark.key)
    fun resetClock(): Boolean = prefs.getBoolean(RESET_CLOCK, false)
    fun setResetClock(on: Boolean) = put(RESET_CLOCK, on)
    /**
     * Each key is passed as null when absent, so SettingsMigration can tell a value that was never
     * stored from a stored false; the getBoolean default of true is never reached because contains
     * is checked first.
     */
    fun showOverPace(): Boolean = SettingsMigration.showOverPace(
        if (prefs.contains(OVER_PACE)) prefs.getBoolean(OVER_PACE, true) else null,
        if (prefs.contains(LEGACY_OVER_PACE)) prefs.getBoolean(LEGACY_OVER_PACE, true) else null,
    )
    /**
     * Writes only the current key; the legacy key is left as it was.
     */
    fun setShowOverPace(on: Boolean) = put(OVER_PACE, on)
    fun density(): Density = Density.fromKey(prefs.getString(DENSITY, null))
    fun setDensity(density: Density) = put(DENSITY, density.key)
    fun chartSize(): ChartSize = ChartSize.fromKey(prefs.getString(CHART_SIZE, null))
    fun setChartSize(size: ChartSize) = put(CHART_SIZE, size.key)
    fun chartOrientation(): ChartOrientation = ChartOrientation.fromKey(prefs.getString(CHART_ORIENTATION, null))
    fun setChartOrientation(orientation: ChartOrientation) = put(CHART_ORIENTATION, orientation.key)
    fun openOnSummary(): Boolean = prefs.getBoolean(OPEN_ON_SUMMARY, false)
    fun setOpenOnSummary(on: Boolean) = put(OPEN_ON_SUMMARY, on)
    /**
     * The default poll interval is 15 minutes.
     */
    fun pollIntervalMinutes(): Long = prefs.getLong(POLL_INTERVAL, 15L)
    fun setPollIntervalMinutes(minutes: Long) = put(POLL_INTERVAL, minutes)

    fun summaryFilterStored(): String? = prefs.getString(SUMMARY_FILTER, null)
    fun setSummaryFilter(filter: SummaryFilter) = put(SUMMARY_FILTER, filter.key)
    /**
     * Combines the stored filter key, null when never set, with the tag each given profile
     * currently shows.
     */
    fun summaryFilter(profiles: List<Profile>): SummaryFilter =
        SummaryFilters.inForce(summaryFilterStored(), profiles.map { tag(it) })
    fun summaryOrder(): SummaryOrder = SummaryOrder.fromKey(prefs.getString(SUMMARY_ORDER, null))
    fun setSummaryOrder(order: SummaryOrder) = put(SUMMARY_ORDER, order.key)
    /**
     * Each of the three layers defaults to on.
     */
    fun mapLayers(): MapLayers = MapLayers(
        prefs.getBoolean(MAP_FIGURES, true), prefs.getBoolean(MAP_TRAILS, true), prefs.getBoolean(MAP_PROJECTION, true),
    )
    /**
     * All three flags go in one edit, so a reader never sees a mix of old and new layers.
     */
    fun setMapLayers(layers: MapLayers) = prefs.edit().putBoolean(MAP_FIGURES, layers.figures)
        .putBoolean(MAP_TRAILS, layers.trails).putBoolean(MAP_PROJECTION, layers.projection).apply()
    /**
     * One flag per AccountTag under "tagMark.<tag key>", each defaulting to on when nothing is
     * stored.
     */
    fun tagMarks(): Map<AccountTag, Boolean> = AccountTag.entries.associateWith { prefs.getBoolean(TAG_MARK + it.key, true) }
    fun setTagMark(tag: AccountTag, on: Boolean) = put(TAG_MARK + tag.key, on)
    fun statusIcon(): StatusIconChoice = StatusIconChoice.fromKey(prefs.getString(STATUS_ICON, null))
    fun setStatusIcon(choice: StatusIconChoice) = put(STATUS_ICON, choice.key)

    /**
     * Notifications default to on, and the pinned notification defaults to off.
     */
    fun notificationsEnabled(): Boolean = prefs.getBoolean(NOTIFY, true)
    fun setNotificationsEnabled(on: Boolean) = put(NOTIFY, on)
    fun pinnedEnabled(): Boolean = prefs.getBoolean(PINNED, false)
    fun setPinnedEnabled(on: Boolean) = put(PINNED, on)

    fun autoCheckUpdates(): Boolean = prefs.getBoolean(AUTO_UPDATE, true)
    fun setAutoCheckUpdates(on: Boolean) = put(AUTO_UPDATE, on)
    /**
     * Zero until the first check, so with automatic checks on, UpdateGate.shouldCheckNow passes
     * for any clock reading at least one day past zero.
     */
    fun lastUpdateCheckAt(): Long = prefs.getLong(UPDATE_AT, 0L)
    /** The last check's line for Settings ("Up to date", "2.1 is available", or the failure). */
    fun updateStatus(): String? = prefs.getString(UPDATE_STATUS, null)
    fun latestVersion(): String? = prefs.getString(UPDATE_LATEST, null)
    /**
     * A failure updates the time and the Settings line but keeps the last known latest version.
     */
    fun recordUpdateCheckFailure(atMs: Long, message: String) =
        prefs.edit().putLong(UPDATE_AT, atMs).putString(UPDATE_STATUS, message).apply()
    /**
     * A success overwrites all three; a null latestVersion removes the stored one, since putString
     * with null removes the key.
     */
    fun recordUpdateCheckSuccess(atMs: Long, outcome: String, latestVersion: String?) =
        prefs.edit().putLong(UPDATE_AT, atMs).putString(UPDATE_STATUS, outcome).putString(UPDATE_LATEST, latestVersion).apply()

    /** null until settled; "pending" while the weekly-first notice waits to be seen; "shown" after. */
    fun weeklyFirstNotice(): String? = prefs.getString(WEEKLY_NOTICE, null)
    fun markWeeklyFirstNoticeShown() = put(WEEKLY_NOTICE, "shown")
    /** At start: an install that already holds fetched accounts is told weekly now leads; a new one is not. */
    fun settleWeeklyFirstNotice() {
        // Once the notice is "pending" or "shown", later starts leave it alone.
        if (weeklyFirstNotice() != null) return
        // An account counts as fetched when a raw answer is stored under its per-account key.
        val upgraded = registry().all().any { prefs.contains(key(it, RAW)) }
        put(WEEKLY_NOTICE, if (upgraded) "pending" else "shown")
    }

    /** Copies the appearance settings only, so the sample looks like the user's app. */
    fun copyAppearanceTo(target: SharedPreferences) {
        // All APPEARANCE values go into the target in one edit.
        val edit = target.edit()
        val all = prefs.all
        // A key missing from this file matches no branch and is skipped, so the target keeps
        // whatever it held for that key; only String, Boolean and Long values are copied.
        for (k in APPEARANCE) when (val v = all[k]) {
            is String -> edit.putString(k, v)
            is Boolean -> edit.putBoolean(k, v)
            is Long -> edit.putLong(k, v)
        }
        edit.apply()
    }

    // ── per account ────────────────────────────────────────────────────────
    fun profileLabel(profile: Profile): String = prefs.getString(key(profile, LABEL), null) ?: profile.label
    fun setProfileLabel(profile: Profile, label: String) = put(key(profile, LABEL), label)
    /**
     * A stored tag overrides the one the profile carries; either string goes through
     * AccountTag.fromKey.
     */
    fun tag(profile: Profile): AccountTag =
        AccountTag.fromKey(prefs.getString(key(profile, TAG), null) ?: profile.tagKey)
    fun setTag(profile: Profile, tag: AccountTag) = put(key(profile, TAG), tag.key)
    /** The account's own accent name, null when it follows the app's. */
    fun accent(profile: Profile): String? = prefs.getString(key(profile, ACCENT), null)
    /**
     * Passing null removes the stored accent, so accent returns null and the account follows the
     * app's colour again.
     */
    fun setAccent(profile: Profile, name: String?) = put(key(profile, ACCENT), name)
    fun headline(profile: Profile): Headline = Headline.fromKey(prefs.getString(key(profile, HEADLINE), null))
    fun setHeadline(profile: Profile, headline: Headline) = put(key(profile, HEADLINE), headline.key)
    /**
     * The stored form is "<card keys joined by commas>|<fold index>", as setLayout writes it.
     */
    fun layout(profile: Profile): CardLayout {
        val raw = prefs.getString(key(profile, LAYOUT), null) ?: return CardLayout.DEFAULT
        // Unknown keys are dropped by mapNotNull and repeats by distinct, so a stale or doubled
        // entry can't remove a card or show one twice.
        val ids = raw.substringBefore('|').split(',').mapNotNull { CardId.fromKey(it) }.distinct()
        // Cards the stored list leaves out are appended in declaration order, so every CardId
        // appears exactly once.
        val order = ids + CardId.entries.filter { it !in ids }
        // The fold index is clamped to 0..order.size; with six cards, a stored "|9" becomes 6, and
        // a missing or non-numeric index also becomes 6, which keeps every card above the fold.
        return CardLayout(order, raw.substringAfter('|').toIntOrNull()?.coerceIn(0, order.size) ?: order.size)
    }
    fun setLayout(profile: Profile, layout: CardLayout) =
        put(key(profile, LAYOUT), layout.order.joinToString(",") { it.key } + "|" + layout.foldAt)
    /**
     * Cards default to expanded; the key is "p.<profile key>.expanded.<card key>".
     */
    fun expanded(profile: Profile, id: CardId): Boolean = prefs.getBoolean(key(profile, EXPANDED + id.key), true)
    fun setExpanded(profile: Profile, id: CardId, open: Boolean) = put(key(profile, EXPANDED + id.key), open)
    fun showModelLimits(profile: Profile): Boolean = prefs.getBoolean(key(profile, MODEL_LIMITS), true)
    fun setShowModelLimits(profile: Profile, on: Boolean) = put(key(profile, MODEL_LIMITS), on)
    /** The model whose cap the weekly chart shows, null for the weekly window itself. */
    fun weeklyChart(profile: Profile): String? = prefs.getString(key(profile, WEEKLY_CHART), null)
    /**
     * Null removes the choice, so the weekly chart goes back to the weekly window itself.
     */
    fun setWeeklyChart(profile: Profile, model: String?) = put(key(profile, WEEKLY_CHART), model)
    fun creditsVisible(profile: Profile): Boolean = prefs.getBoolean(key(profile, CREDITS), true)
    fun setCreditsVisible(profile: Profile, on: Boolean) = put(key(profile, CREDITS), on)

    // ── fetch results ──────────────────────────────────────────────────────
    fun snapshot(profile: Profile): Snapshot = Snapshot(
        rawJson = prefs.getString(key(profile, RAW), null),
        fetchedAt = prefs.getLong(key(profile, FETCHED), 0L),
        lastStatus = prefs.getString(key(profile, STATUS), null) ?: "OK",
        lastAttemptAt = prefs.getLong(key(profile, ATTEMPT), 0L),
        authState = if (prefs.getBoolean(key(profile, REAUTH), false)) AuthState.REAUTH_NEEDED else AuthState.OK,
        lastStatusKind = prefs.getString(key(profile, KIND), null) ?: ErrorKind.INTERNAL.key,
        provider = profile.provider,
    )
    /**
     * One edit sets the attempt time equal to the fetch time, resets status to "OK", clears the
     * error kind so snapshot falls back to INTERNAL's key, lifts the reauth flag, zeroes failures
     * and drops the backoff.
     */
    fun saveSuccess(profile: Profile, rawJson: String, fetchedAtMs: Long) = prefs.edit()
        .putString(key(profile, RAW), rawJson).putLong(key(profile, FETCHED), fetchedAtMs)
        .putLong(key(profile, ATTEMPT), fetchedAtMs).putString(key(profile, STATUS), "OK")
        .remove(key(profile, KIND)).putBoolean(key(profile, REAUTH), false)
        .putInt(key(profile, FAILURES), 0).remove(key(profile, BACKOFF)).apply()
    /** Keeps the last good answer; an AUTH error marks the sign-in as needing renewal. */
    fun saveError(profile: Profile, kind: ErrorKind, message: String, atMs: Long, backoffUntilMs: Long) = prefs.edit()
        .putLong(key(profile, ATTEMPT), atMs).putString(key(profile, STATUS), message)
        .putString(key(profile, KIND), kind.key).putBoolean(key(profile, REAUTH), kind == ErrorKind.AUTH)
        .putInt(key(profile, FAILURES), failures(profile) + 1).putLong(key(profile, BACKOFF), backoffUntilMs).apply()
    /**
     * Read by saveError to add one, and by UsageRepository.fail for its backoff: with 2 earlier
     * failures the wait is 60,000 ms shifted left by 2, which is 240,000 ms, and from 5 failures
     * on it stays at the 30-minute cap.
     */
    fun failures(profile: Profile): Int = prefs.getInt(key(profile, FAILURES), 0)
    /**
     * Zero when no backoff is stored.
     */
    fun backoffUntil(profile: Profile): Long = prefs.getLong(key(profile, BACKOFF), 0L)

    /** [tokenExpiresAt] is the access token's expiry (0 = unknown); plan and tier name the account's subscription. */
    fun setTokenMeta(profile: Profile, tokenExpiresAt: Long, plan: String?, tier: String?) = prefs.edit()
        .putLong(key(profile, TOKEN_EXPIRES), tokenExpiresAt).putString(key(profile, PLAN), plan)
        .putString(key(profile, TIER), tier).apply()
    /**
     * Zero when the expiry is unknown or was never stored.
     */
    fun tokenExpiresAt(profile: Profile): Long = prefs.getLong(key(profile, TOKEN_EXPIRES), 0L)
    fun plan(profile: Profile): String? = prefs.getString(key(profile, PLAN), null)
    fun tier(profile: Profile): String? = prefs.getString(key(profile, TIER), null)
    /**
     * Null removes the stored email.
     */
    fun setEmail(profile: Profile, email: String?) = put(key(profile, EMAIL), email)
    fun email(profile: Profile): String? = prefs.getString(key(profile, EMAIL), null)

    /** Forgets everything stored for the account. */
    fun clear(profile: Profile) {
        val edit = prefs.edit()
        // The trailing dot in the prefix keeps "p.a." from matching keys of an account keyed "ab";
        // app-wide keys carry no such prefix and are kept.
        prefs.all.keys.filter { it.startsWith("p.${profile.key}.") }.forEach { edit.remove(it) }
        edit.apply()
    }

    /**
     * Every per-account value lives under "p.<profile key>.<name>", the prefix clear relies on.
     */
    private fun key(profile: Profile, name: String) = "p.${profile.key}.$name"
    /**
     * With a null value the key is removed rather than stored, which is how the nullable setters
     * reset to their defaults.
     */
    private fun put(k: String, v: String?) = prefs.edit().putString(k, v).apply()
    private fun put(k: String, v: Boolean) = prefs.edit().putBoolean(k, v).apply()
    private fun put(k: String, v: Long) = prefs.edit().putLong(k, v).apply()

    companion object {
        // The SharedPreferences file name shared by the app's UsageCache instances.
        const val FILE = "usage_cache"
        // The default theme colour name when the user has picked none.
        const val PER_PROVIDER = "Per provider"

        /** The sample's cache: in-memory prefs over the sample registry. */
        fun sample(context: Context, prefs: MemoryPrefs, registry: ProfileRegistry): UsageCache =
            UsageCache(prefs) { registry }

        private const val THEME_COLOR = "themeColor"
        private const val THEME_MODE = "themeMode"
        private const val TIME_FORMAT = "timeFormat"
        private const val USAGE_MODE = "usageMode"
        private const val END_MARK = "usageEndMark"
        private const val RESET_CLOCK = "resetClock"
        private const val OVER_PACE = "showOverPace"
        // An older key that is only read, as the second input to SettingsMigration.showOverPace.
        private const val LEGACY_OVER_PACE = "overPaceInApp"
        private const val DENSITY = "density"
        private const val CHART_SIZE = "chartSize"
        private const val CHART_ORIENTATION = "chartOrientation"
        // The keys copyAppearanceTo carries into the sample; the legacy over-pace key is included
        // so the sample resolves that setting from the same inputs.
        private val APPEARANCE = listOf(
            THEME_COLOR, THEME_MODE, TIME_FORMAT, USAGE_MODE, END_MARK, RESET_CLOCK, OVER_PACE, LEGACY_OVER_PACE,
            DENSITY, CHART_SIZE, CHART_ORIENTATION,
        )
        private const val OPEN_ON_SUMMARY = "openOnSummary"
        private const val POLL_INTERVAL = "pollIntervalMinutes"
        private const val SUMMARY_FILTER = "summaryFilter"
        private const val SUMMARY_ORDER = "summaryOrder"
        private const val MAP_FIGURES = "mapFigures"
        private const val MAP_TRAILS = "mapTrails"
        private const val MAP_PROJECTION = "mapProjection"
        // A prefix; each tag's key is appended to it.
        private const val TAG_MARK = "tagMark."
        private const val STATUS_ICON = "statusIcon"
        private const val NOTIFY = "notifications"
        private const val PINNED = "pinned"
        private const val AUTO_UPDATE = "autoCheckUpdates"
        private const val UPDATE_AT = "updateCheckAt"
        private const val UPDATE_STATUS = "updateStatus"
        private const val UPDATE_LATEST = "updateLatest"
        private const val WEEKLY_NOTICE = "weeklyFirstNotice"
        private const val LABEL = "label"
        private const val TAG = "tag"
        private const val ACCENT = "accent"
        private const val HEADLINE = "headline"
        private const val LAYOUT = "layout"
        // A prefix; each card's key is appended to it inside the per-account key.
        private const val EXPANDED = "expanded."
        private const val MODEL_LIMITS = "modelLimits"
        private const val WEEKLY_CHART = "weeklyChart"
        private const val CREDITS = "credits"
        private const val RAW = "raw"
        private const val FETCHED = "fetchedAt"
        private const val STATUS = "status"
        private const val ATTEMPT = "attemptAt"
        private const val KIND = "kind"
        private const val REAUTH = "reauth"
        private const val FAILURES = "failures"
        private const val BACKOFF = "backoffUntil"
        private const val TOKEN_EXPIRES = "tokenExpiresAt"
        private const val PLAN = "plan"
        private const val TIER = "tier"
        private const val EMAIL = "email"
    }
}

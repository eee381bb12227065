package com.dalvenor.claudeusage.data

import android.content.Context
import java.time.Instant
import kotlin.math.pow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A bundled "sample data" preview: three made-up accounts (one per provider)
 * with plausible, deterministic usage.
 *
 * The preview is built through the normal pipeline: an ordinary
 * [UsageRepository] over [UsageCache] / [HistoryStore] / [SessionLog] with
 * in-memory backends, preloaded through their seed API. Nothing is fetched,
 * and the real cache is never written.
 *
 * While sample data is on, the live [SyntheticSeries] is suspended.
 */
object SampleMode {

    const val ACCOUNT_WORD = "Sample"
    const val BANNER_HEAD = "Sample data"
    const val BANNER_TAIL = " \u2014 made-up accounts"
    const val ENTRY_DETAIL = "Three made-up accounts to look around. Nothing is saved or sent."
    const val ENTRY_TITLE = "Try with sample data"
    const val STATUS_LINE = "Sample data \u00b7 nothing is fetched"
    const val VIOLET = 0xFF7C4DFFL
    const val VIOLET_ON_DARK = 0xFFB388FFL

    /** A single preview account, keyed "s0".."s2". */
    class Account(val profile: Profile, val plan: String, val tier: String?)

    val accounts: List<Account> = listOf(
        Account(
            profile = Profile("s0", 0, "Teams", Provider.CLAUDE, AccountTag.WORK.key),
            plan = "Max",
            tier = "default_claude_max_5x",
        ),
        Account(
            profile = Profile("s1", 1, "Personal", Provider.CHATGPT, AccountTag.PERSONAL.key),
            plan = "plus",
            tier = null,
        ),
        Account(
            profile = Profile("s2", 2, "Lab", Provider.ANTIGRAVITY, AccountTag.WORK.key),
            plan = "Pro",
            tier = null,
        ),
    )

    private val _active = MutableStateFlow(false)
    /** Observable on/off flag. Flipped only by enter()/exit(). */
    val active = _active.asStateFlow()

    @Volatile private var session: Session? = null

    private class Session(val repo: UsageRepository, val resumeKey: String?)

    fun isOn(): Boolean = _active.value
    /** The live sample repository, or null when sample mode is off. */
    fun repo(): UsageRepository? = session?.repo

    /**
     * Build and start the in-memory sample repo. Does nothing if one is already
     * running; suspends the live [SyntheticSeries]. [resumeKey] is handed back
     * by [exit].
     */
    fun enter(context: Context, resumeKey: String? = null, nowMs: Long = System.currentTimeMillis()) {
        // A second enter keeps the first session and its resumeKey.
        if (session != null) return
        // The session is set before active flips to true, so anyone reacting to active finds
        // repo() non-null.
        session = Session(build(context, nowMs, UsageCache(context)), resumeKey)
        SyntheticSeries.suspendForSample()
        _active.value = true
    }

    /** Tear down the sample repo, resume the live clock, and return the key
     *  passed to [enter] (null when off). */
    fun exit(): String? {
        val s = session ?: return null
        // The session is cleared before active turns false, so repo() is already null when
        // observers see the flag drop.
        session = null
        _active.value = false
        SyntheticSeries.resumeAfterSample()
        return s.resumeKey
    }

    /** Build (but do not activate) the preview repository. [real], when
     *  supplied, lets the preview mirror the user's own appearance settings. */
    internal fun build(context: Context, nowMs: Long, real: UsageCache? = null): UsageRepository {
        val reg = ProfileRegistry.inMemory(accounts.map { it.profile })
        val prefs = MemoryPrefs()
        // Only appearance settings are carried over into in-memory prefs.
        real?.copyAppearanceTo(prefs)
        val cache = UsageCache.sample(context, prefs, reg)
        val hist = HistoryStore.inMemory()
        val log = SessionLog.inMemory()
        val repo = UsageRepository.sample(context, cache, reg, hist, log)
        // Every account key must have an entry in shapes, or getValue throws.
        accounts.forEach { fill(it, shapes.getValue(it.profile.key), nowMs, cache, hist, log) }
        return repo
    }

    // ── seeding ────────────────────────────────────────────────────────────
    // Each account is one compact "shape" (sessionPct/weeklyPct at NOW,
    // where that sits in each window, and a point-curve). From the shape we
    // synthesize (a) the raw provider JSON the real parser consumes — so the
    // limit cards render through the normal parse path — and (b) an evenly
    // spaced history series the graphs animate along.

    /** Per-account fake shape. All values are deterministic constants. */
    private class Shape(
        val sessionPct: Double,        // % used, 5h window, right now
        val sessionElapsed: Double,    // fraction of the 5h window elapsed now
        val weeklyPct: Double,         // % used, weekly window, right now
        val weeklyElapsed: Double,     // fraction of the weekly window elapsed now
        val curve: List<Pair<Double, Double>>,   // (elapsed-fraction, % used)
        val fableCap: Double? = null,  // Claude weekly_scoped "Fable" cap (null = none)
        val credits: Boolean = false,  // Claude extra-usage spend block
    )

    private const val SESSION_MS = 5L * 60 * 60 * 1000
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000
    private const val STEP_MS = 30L * 60 * 1000   // 30-min history density

    private val shapes: Map<String, Shape> = mapOf(
        // Claude — Teams. Steady session climb to 46%, weekly at 18%,
        // a Fable cap, and spend.
        "s0" to Shape(
            sessionPct = 46.0, sessionElapsed = 0.46, weeklyPct = 18.0, weeklyElapsed = 0.43,
            curve = listOf(
                0.000 to 0.0, 0.060 to 9.0, 0.110 to 16.0, 0.180 to 24.0,
                0.240 to 29.0, 0.300 to 34.0, 0.360 to 39.0, 0.410 to 43.0,
            ),
            fableCap = 5.0, credits = true,
        ),
        // ChatGPT — Personal. Idle for the first 20% of the session, then
        // climbing to 26%; weekly at 9%.
        "s1" to Shape(
            sessionPct = 26.0, sessionElapsed = 0.68, weeklyPct = 9.0, weeklyElapsed = 0.43,
            curve = listOf(
                0.000 to 0.0, 0.200 to 0.0, 0.290 to 4.0, 0.380 to 9.0,
                0.490 to 16.0, 0.550 to 18.0, 0.640 to 24.0,
            ),
        ),
        // Antigravity — Lab. A steep session climb to 62%; weekly at 64%.
        "s2" to Shape(
            sessionPct = 62.0, sessionElapsed = 0.40, weeklyPct = 64.0, weeklyElapsed = 0.43,
            curve = listOf(
                0.000 to 0.0, 0.050 to 6.0, 0.100 to 13.0, 0.150 to 21.0,
                0.200 to 30.0, 0.250 to 38.0, 0.300 to 47.0, 0.360 to 55.0,
            ),
        ),
    )

    private fun fill(
        account: Account, s: Shape, now: Long,
        cache: UsageCache, hist: HistoryStore, log: SessionLog,
    ) {
        val p = account.profile
        // For example, sessionElapsed 0.46 leaves 0.54 × 5h = 2.7h, so the reset is now +
        // 9,720,000 ms.
        val sessionReset = now + ((1.0 - s.sessionElapsed) * SESSION_MS).toLong()
        val weeklyReset = now + ((1.0 - s.weeklyElapsed) * WEEK_MS).toLong()

        // 1) Cache: fetched ~3min ago, plan/tier meta, no email.
        cache.saveSuccess(p, rawJson(p.provider, s, sessionReset, weeklyReset, now), now - 180_000)
        cache.setTokenMeta(p, 0L, account.plan, account.tier)
        cache.setEmail(p, null)

        // 2) History: 30-min points across the weekly window so the trend
        //    graph animates (the latest point sits exactly at "now").
        val pts = ArrayList<String>()
        // The first point is one step past the window start. With weeklyElapsed 0.43 (about
        // 72.24h), this yields 144 half-hour points, plus the exact-now point below.
        var t = weeklyReset - WEEK_MS + STEP_MS   // inside the 7d window
        while (t < now) {
            pts.add(HistoryStore.encode(pointAt(p, s, t, now, sessionReset, weeklyReset), t))
            t += STEP_MS
        }
        pts.add(HistoryStore.encode(pointAt(p, s, now, now, sessionReset, weeklyReset), now))
        hist.seedMemory(p, pts)

        // 3) Session log: a few completed sessions + weekly cycles so the
        //    session ledger / weekly velocity actions are non-empty.
        val seed = p.slot + 1
        for (k in 1..12) {
            // Going back whole windows from the reset puts every end at or before the current
            // window's start, so all logged sessions are in the past.
            val end = sessionReset - k * SESSION_MS
            // (k·37·seed) % 61 is 0..60, so peaks run 18..78 and differ per slot.
            val peak = 18.0 + (k * 37 * seed) % 61
            // This flag is true only for the fifth session of the slot-2 account.
            log.record(p, "session", end, peak, k == 5 && seed == 3, account.plan)
        }
        for (w in 1..4) {
            val end = weeklyReset - w * WEEK_MS
            // Weekly peaks fall in 30..84.
            val peak = 30.0 + (w * 29 * seed) % 55
            log.record(p, "weekly", end, peak, false, account.plan)
        }
    }

    /** The synthetic snapshot at [t], given the [sessionReset]/[weeklyReset]
     *  computed in fill().
     *
     *  The session % cycles with its OWN reset so every past session window
     *  carries a varying curve; the current window follows the shape's curve
     *  up to its present value. */
    private fun pointAt(
        p: Profile, s: Shape, t: Long, now: Long, sessionReset: Long, weeklyReset: Long,
    ): UsageData {
        val sessionStart = sessionReset - SESSION_MS
        // A time exactly at a window's start belongs to the previous window (k = 1, ef = 1). For
        // example, 6h before the current start gives 6h / 5h + 1 = 2 windows back.
        val k = if (t > sessionStart) 0L else (sessionStart - t) / SESSION_MS + 1
        val sReset = sessionReset - k * SESSION_MS
        val sStart = sReset - SESSION_MS
        val ef = ((t - sStart).toDouble() / SESSION_MS).coerceIn(0.0, 1.0)
        val session = if (k == 0L) {
            // Appending the present point makes the current window end at sessionPct. Beyond
            // sessionElapsed, interpolate holds that value flat.
            interpolate(s.curve + (s.sessionElapsed to s.sessionPct), ef)
        } else {
            // Past sessions: a varying peak following a generic power-curve,
            // so each window has a positive, monotone, non-flat shape
            // regardless of which account's curve this is.
            val peak = 38.0 * (0.55 + (((k * 7) + p.slot) % 5) * 0.45 / 4.0)
            // The slot-dependent factor runs from 0.55 to 1.0, so peak is 20.9..38 and a past
            // session spans 2..40%.
            2.0 + peak * ef.pow(1.4)
        }

        val wStart = weeklyReset - WEEK_MS
        val wf = ((t - wStart).toDouble() / WEEK_MS).coerceIn(0.0, 1.0)
        // At now, wf equals weeklyElapsed up to millisecond truncation, so this lands on
        // weeklyPct. Before that the 1.15 power bends it slightly below a straight line.
        // weeklyElapsed must be above zero.
        val weekly = s.weeklyPct * (wf / s.weeklyElapsed).coerceIn(0.0, 1.0).pow(1.15)

        val models = if (s.fableCap != null) {
            listOf(ModelCap("Fable", UsageWindow(s.fableCap * (wf / s.weeklyElapsed).coerceIn(0.0, 1.0),
                Instant.ofEpochMilli(weeklyReset - 60_000), null)))
        } else emptyList()

        return UsageData(
            UsageWindow(session.coerceAtMost(100.0), Instant.ofEpochMilli(sReset), null),
            UsageWindow(weekly, Instant.ofEpochMilli(weeklyReset), null),
            models,
        )
    }

    /** Piecewise-linear interpolation over (x, y) points sorted by x. */
    private fun interpolate(points: List<Pair<Double, Double>>, x: Double): Double {
        val pts = points.sortedBy { it.first }
        if (x <= pts.first().first) return pts.first().second
        for (i in 1 until pts.size) {
            val (x1, y1) = pts[i]
            if (x <= x1) {
                val (x0, y0) = pts[i - 1]
                // Equal x values would divide by zero. The later point wins, and a stable sort
                // keeps an appended present point after a curve point with the same x.
                if (x1 == x0) return y1
                return y0 + (y1 - y0) * (x - x0) / (x1 - x0)
            }
        }
        // Past the last x, the last y holds, and below the first x, the first y holds.
        return pts.last().second
    }

    /**
     * Negative times clamp to the epoch start rather than producing a pre-1970 string.
     */
    private fun iso(epochMs: Long): String = Instant.ofEpochMilli(epochMs.coerceAtLeast(0)).toString()

    /** Minimal raw provider JSON the real parser turns into [s]'s limit windows.
     *  Constants here are plausible sample values. */
    private fun rawJson(provider: Provider, s: Shape, sessionReset: Long, weeklyReset: Long, now: Long): String {
        return when (provider) {
            Provider.CLAUDE -> buildString {
                append("{\"limits\":[")
                append("""{"kind":"session","percent":${s.sessionPct},"resets_at":"${iso(sessionReset)}"},""")
                append("""{"kind":"weekly_all","percent":${s.weeklyPct},"resets_at":"${iso(weeklyReset)}"}""")
                if (s.fableCap != null) {
                    // The Fable reset sits one minute before the weekly reset, matching the window
                    // that pointAt builds.
                    append(""",{"kind":"weekly_scoped","percent":${s.fableCap},"resets_at":"${iso(weeklyReset - 60_000)}",""")
                    append(""""scope":{"model":{"display_name":"Fable"}}}""")
                }
                append("]")
                if (s.credits) {
                    // 12390 minor units at exponent 2 is 123.90 of a 400.00 limit, about 30.98%,
                    // shown as 31.
                    append(""","spend":{"used":{"amount_minor":12390,"currency":"USD","exponent":2},""")
                    append(""""limit":{"amount_minor":40000,"currency":"USD","exponent":2},"percent":31,"severity":"normal"}""")
                }
                append("}")
            }
            Provider.CHATGPT -> {
                // toInt truncates, so a fractional percent would drop its decimals.
                val session = s.sessionPct.toInt()
                val weekly = s.weeklyPct.toInt()
                // These are seconds until reset, e.g. 0.32 × 5h = 5760 s for s1. 18000 and 604800
                // are 5h and 7d in seconds.
                val sResetSec = (sessionReset - now) / 1000
                val wResetSec = (weeklyReset - now) / 1000
                """{"plan_type":"plus","rate_limit":{"allowed":true,"limit_reached":false,""" +
                    """"primary_window":{"used_percent":$session,"limit_window_seconds":18000,""" +
                    """"reset_after_seconds":${sResetSec},"reset_at":${sessionReset / 1000}},""" +
                    """"secondary_window":{"used_percent":$weekly,"limit_window_seconds":604800,""" +
                    """"reset_after_seconds":${wResetSec},"reset_at":${weeklyReset / 1000}}}}"""
            }
            Provider.ANTIGRAVITY -> {
                "{\"groups\":[{\"displayName\":\"Gemini Models\",\"buckets\":[" +
                    bucket("gemini-5h", s.sessionPct, sessionReset) + "," +
                    bucket("gemini-weekly", s.weeklyPct, weeklyReset) +
                    "]}]}"
            }
        }
    }

    /** Antigravity reports the remaining fraction, so used% maps to 1 - used/100. */
    private fun bucket(bucketId: String, usedPct: Double, resetAt: Long): String =
        """{"bucketId":"$bucketId","remainingFraction":${1.0 - usedPct / 100.0},"resetTime":"${iso(resetAt)}"}"""
}

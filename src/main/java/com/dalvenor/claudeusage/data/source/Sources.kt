package com.dalvenor.claudeusage.data.source

import com.dalvenor.claudeusage.data.ModelCap
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.SpendCredits
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import java.time.Instant
import org.json.JSONObject

/** Where each provider's usage is read from, and how its answer is parsed. */
interface UsageSource {
    /** The usage endpoint's path under the provider's API origin. */
    val usagePath: String

    /** [fetchedAt] anchors relative reset times; without it they are taken from now. */
    fun parseUsage(raw: String, fetchedAt: Long): UsageData?

    fun parseUsage(raw: String): UsageData? = parseUsage(raw, System.currentTimeMillis())
}

object Sources {
    private const val SESSION_MS = 5L * 60 * 60 * 1000
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000

    fun of(provider: Provider): UsageSource = when (provider) {
        Provider.CLAUDE -> Claude
        Provider.CHATGPT -> ChatGpt
        Provider.ANTIGRAVITY -> Antigravity
    }

    /** `{"limits":[{"kind","percent","resets_at"[,"scope"]}], "spend":{…}}` */
    private object Claude : UsageSource {
        override val usagePath = "/api/oauth/usage"

        override fun parseUsage(raw: String, fetchedAt: Long): UsageData? {
            val o = JSONObject(raw)
            val limits = o.optJSONArray("limits") ?: return null
            var session: UsageWindow? = null
            var weekly: UsageWindow? = null
            val caps = ArrayList<ModelCap>()
            for (i in 0 until limits.length()) {
                val l = limits.getJSONObject(i)
                val window = UsageWindow(
                    if (l.isNull("percent")) null else l.getDouble("percent"),
                    l.optString("resets_at").takeIf { it.isNotEmpty() && it != "null" }?.let(Instant::parse),
                    null,
                )
                when (l.optString("kind")) {
                    "session" -> session = window.copy(lengthMs = SESSION_MS)
                    "weekly_all" -> weekly = window.copy(lengthMs = WEEK_MS)
                    "weekly_scoped" -> l.optJSONObject("scope")?.optJSONObject("model")?.optString("display_name")
                        ?.takeIf { it.isNotEmpty() }?.let { caps += ModelCap(it, window.copy(lengthMs = WEEK_MS)) }
                }
            }
            val credits = o.optJSONObject("spend")?.let { s ->
                val used = s.getJSONObject("used")
                val limit = s.optJSONObject("limit")
                SpendCredits(
                    usedMinor = used.getLong("amount_minor"),
                    limitMinor = limit?.getLong("amount_minor"),
                    exponent = used.optInt("exponent", 2),
                    currency = used.optString("currency", "USD"),
                    serverSeverity = s.optString("severity").takeIf { it.isNotEmpty() },
                )
            }
            return UsageData(session, weekly, caps, credits)
        }
    }

    /** `{"plan_type","rate_limit":{"primary_window":{…},"secondary_window":{…}}}`: primary is the 5-hour window. */
    private object ChatGpt : UsageSource {
        override val usagePath = "/backend-api/wham/usage"

        override fun parseUsage(raw: String, fetchedAt: Long): UsageData? {
            val rate = JSONObject(raw).optJSONObject("rate_limit") ?: return null
            fun window(name: String): UsageWindow? {
                val w = rate.optJSONObject(name) ?: return null
                val reset = when {
                    w.has("reset_at") -> Instant.ofEpochSecond(w.getLong("reset_at"))
                    w.has("reset_after_seconds") -> Instant.ofEpochMilli(fetchedAt + w.getLong("reset_after_seconds") * 1000)
                    else -> null
                }
                return UsageWindow(w.getDouble("used_percent"), reset, w.optLong("limit_window_seconds", 0L).takeIf { it > 0 }?.times(1000))
            }
            return UsageData(window("primary_window"), window("secondary_window"))
        }
    }

    /** `{"groups":[{"buckets":[{"bucketId","remainingFraction","resetTime"}]}]}`: used = 1 − remaining. */
    private object Antigravity : UsageSource {
        override val usagePath = "/v1internal:retrieveUserQuota"

        override fun parseUsage(raw: String, fetchedAt: Long): UsageData? {
            val groups = JSONObject(raw).optJSONArray("groups") ?: return null
            var session: UsageWindow? = null
            var weekly: UsageWindow? = null
            for (g in 0 until groups.length()) {
                val buckets = groups.getJSONObject(g).optJSONArray("buckets") ?: continue
                for (b in 0 until buckets.length()) {
                    val bucket = buckets.getJSONObject(b)
                    val used = if (bucket.has("remainingFraction")) (1.0 - bucket.getDouble("remainingFraction")) * 100.0 else null
                    val reset = bucket.optString("resetTime").takeIf { it.isNotEmpty() }?.let(Instant::parse)
                    val id = bucket.optString("bucketId")
                    when {
                        id.endsWith("5h") -> session = UsageWindow(used, reset, SESSION_MS)
                        id.endsWith("weekly") -> weekly = UsageWindow(used, reset, WEEK_MS)
                    }
                }
            }
            return UsageData(session, weekly)
        }
    }
}

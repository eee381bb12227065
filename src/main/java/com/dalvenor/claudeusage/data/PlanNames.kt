package com.dalvenor.claudeusage.data

/**
 * Display names for a subscription plan.
 *
 *   Claude : the raw label, except `Max` on a `max_20x` rate-limit tier → "Ultra".
 *   ChatGPT: raw `plan_type` mapped to its display name; unknown types are title-cased.
 *   Gemini : by paidTier id, else the tier name without the "Google AI " prefix.
 */
object PlanNames {
    fun claude(label: String, rateLimitTier: String?): String = when {
        // A null tier makes the comparison false, so the label is kept.
        label == "Max" && rateLimitTier?.contains("max_20x") == true -> "Ultra"
        else -> label
    }

    /**
     * ChatGPT plan label. Unknown plan_type → title-cased words, so a new tier shows its own name.
     */
    fun chatgpt(planType: String): String = when (val s = planType.trim().lowercase()) {
        "free" -> "Free"
        "go" -> "Go"
        "plus" -> "Plus"
        "prolite" -> "Pro 100"
        "pro" -> "Pro 200"
        "promax" -> "Pro 500"
        "team" -> "Team"
        "business" -> "Business"
        "enterprise", "ent26" -> "Enterprise"
        "edu" -> "Edu"
        "edu_plus" -> "Edu Plus"
        "edu_pro" -> "Edu Pro"
        else -> when {
            // Prefix rules run only after no exact match. For example, "self_serve_business_x"
            // gives "Business".
            s.startsWith("self_serve_business") -> "Business"
            s.startsWith("enterprise_cbp") -> "Enterprise"
            else -> titleWords(s)
        }
    }

    /** Space words: underscores/hyphens separate them, each word capitalized. */
    private fun titleWords(code: String): String = code
        .split('_', '-', ' ')
        .filter { it.isNotEmpty() }
        .joinToString(" ") { w -> w.lowercase().replaceFirstChar { it.uppercase() } }

    /**
     * Gemini/Antigravity label by paidTier.id. Unknown id → `name` without the "Google AI " prefix,
     * else the title-cased id; no id and no name → "Free".
     */
    fun gemini(paidTierId: String?, paidTierName: String?): String = when (paidTierId) {
        "g1-pro-tier" -> "Pro"
        "g1-ultra-tier" -> "Ultra 20x"
        "g1-ultra-lite-tier" -> "Ultra 5x"
        // With no id, a blank or prefix-only name still gives "Free".
        null -> paidTierName?.removePrefix("Google AI ")?.trim()?.takeIf { it.isNotEmpty() } ?: "Free"
        else -> paidTierName?.removePrefix("Google AI ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: titleWords(paidTierId)
    }

    /** Display label for a row: provider + the raw plan (+ Claude tier field). */
    fun display(provider: Provider, plan: String, tier: String? = null): String = when (provider) {
        Provider.CLAUDE     -> claude(plan, tier)
        Provider.CHATGPT    -> chatgpt(plan)
        // The tier argument only matters for CLAUDE.
        Provider.ANTIGRAVITY -> plan   // shown as is
    }
}

/*
 * Maps each provider to a status page and a plans page, each with a label built from its display
 * name; the when blocks name every Provider entry with no else, so a new provider won't compile
 * until both get an address.
 */
package com.dalvenor.claudeusage.data

/** The provider pages an error notice links to. */
object QuickLinks {
    fun statusUrl(provider: Provider): String = when (provider) {
        Provider.CLAUDE -> "https://status.anthropic.com"
        Provider.CHATGPT -> "https://status.openai.com"
        Provider.ANTIGRAVITY -> "https://status.cloud.google.com"
    }

    fun statusLabel(provider: Provider): String = "${provider.displayName} status"

    fun plansUrl(provider: Provider): String = when (provider) {
        Provider.CLAUDE -> "https://claude.ai/upgrade"
        Provider.CHATGPT -> "https://chatgpt.com/pricing"
        Provider.ANTIGRAVITY -> "https://one.google.com/about/plans"
    }

    fun plansLabel(provider: Provider): String = "${provider.displayName} plans"
}

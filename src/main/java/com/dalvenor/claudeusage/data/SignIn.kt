package com.dalvenor.claudeusage.data

import android.content.Context
import com.dalvenor.claudeusage.BuildConfig
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

/**
 * The providers' sign-in: a browser page ([begin]) whose code the user pastes back ([finish]), exchanged with
 * PKCE at the provider's token endpoint; [renew] trades the refresh token for a new access token.
 */
object SignIn {
    /** Thrown when the provider refuses the code or the pasted text holds none. */
    class Refused(message: String) : Exception(message)

    /** The sign-in page ([pagePath] under [ApiClient.authOrigin]), token path, redirect and scope of a provider. */
    private class Spec(val pagePath: String, val tokenPath: String, val redirect: String, val scope: String)

    /** What [finish] needs of the sign-in [begin] started. */
    private class Pending(val verifier: String, val state: String)

    /** The app's client id at each provider (Gemini's pairs with BuildConfig.ANTIGRAVITY_CLIENT_SECRET). */
    private const val CLIENT_ID = "com.dalvenor.claudeusage"

    private val pending = HashMap<Provider, Pending>()
    private val random = SecureRandom()

    private fun spec(provider: Provider): Spec = when (provider) {
        Provider.CLAUDE -> Spec("/oauth/authorize", "/v1/oauth/token",
            ApiClient.authOrigin(provider) + "/oauth/code/callback", "user:profile user:inference")
        Provider.CHATGPT -> Spec("/oauth/authorize", "/oauth/token",
            "http://localhost:1455/auth/callback", "openid profile email offline_access")
        Provider.ANTIGRAVITY -> Spec("/o/oauth2/v2/auth", "/o/oauth2/token",
            "http://localhost:8085/oauth2callback", "openid email https://www.googleapis.com/auth/cloud-platform")
    }

    /** The sign-in page for [provider]; its verifier and state wait for [finish]. */
    @Synchronized
    fun begin(provider: Provider): String {
        val p = Pending(token(32), token(16))
        pending[provider] = p
        val s = spec(provider)
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(p.verifier.toByteArray()))
        return ApiClient.authOrigin(provider) + s.pagePath + "?" + form(
            "response_type" to "code", "client_id" to CLIENT_ID, "redirect_uri" to s.redirect, "scope" to s.scope,
            "code_challenge" to challenge, "code_challenge_method" to "S256", "state" to p.state,
        )
    }

    /**
     * Exchanges the pasted code (bare, `code#state`, or the whole page address) and stores the tokens for
     * [profile]. Throws [Refused] or, when the server can't be reached, IOException.
     */
    fun finish(context: Context, profile: Profile, pasted: String): CredentialStoreOpener.Tokens {
        val p = synchronized(this) { pending[profile.provider] } ?: throw Refused("Start the sign-in again")
        val code = codeOf(pasted) ?: throw Refused("No sign-in code in what was pasted")
        val tokens = exchange(context, profile, null, "grant_type" to "authorization_code", "code" to code,
            "redirect_uri" to spec(profile.provider).redirect, "code_verifier" to p.verifier, "state" to p.state)
            ?: throw Refused("${profile.provider.displayName} refused the code")
        synchronized(this) { pending.remove(profile.provider) }
        return tokens
    }

    /** The renewed tokens, stored for [profile]; null when the provider refused. */
    fun renew(context: Context, profile: Profile, tokens: CredentialStoreOpener.Tokens): CredentialStoreOpener.Tokens? {
        val refresh = tokens.refreshToken ?: return null
        return exchange(context, profile, refresh, "grant_type" to "refresh_token", "refresh_token" to refresh)
    }

    /** The code in a pasted code or page address; the `#state` Claude's page appends is dropped. */
    internal fun codeOf(pasted: String): String? {
        val s = pasted.trim()
        if (!s.contains("://")) return s.substringBefore('#').takeIf { it.isNotEmpty() }
        return s.substringAfter('?', "").substringBefore('#').split('&').firstOrNull { it.startsWith("code=") }
            ?.let { URLDecoder.decode(it.substring(5), "UTF-8") }?.takeIf { it.isNotEmpty() }
    }

    /** POSTs the grant; stores and returns the tokens, with the email and plan the answer names. */
    private fun exchange(context: Context, profile: Profile, oldRefresh: String?, vararg grant: Pair<String, String>): CredentialStoreOpener.Tokens? {
        val secret = if (profile.provider == Provider.ANTIGRAVITY) arrayOf("client_secret" to BuildConfig.ANTIGRAVITY_CLIENT_SECRET) else emptyArray()
        val response = ApiClient.post(ApiClient.authOrigin(profile.provider) + spec(profile.provider).tokenPath,
            form(*grant, "client_id" to CLIENT_ID, *secret), "application/x-www-form-urlencoded")
        if (response.code !in 200..299) return null
        val o = try { JSONObject(response.body) } catch (e: Exception) { throw IOException("Unreadable token answer") }
        val now = System.currentTimeMillis()
        val expires = o.optLong("expires_in", 0L).let { if (it > 0) now + it * 1000 else 0L }
        val tokens = CredentialStoreOpener.Tokens(o.getString("access_token"),
            o.optString("refresh_token").takeIf { it.isNotEmpty() } ?: oldRefresh, expires)
        CredentialStoreOpener.save(context, profile, tokens)
        val claims = o.optString("id_token").split('.').getOrNull(1)
            ?.let { runCatching { JSONObject(String(Base64.getUrlDecoder().decode(it))) }.getOrNull() }
        val cache = UsageCache(context)
        val plan = claims?.optJSONObject("https://api.openai.com/auth")?.optString("chatgpt_plan_type")?.takeIf { it.isNotEmpty() }
        cache.setTokenMeta(profile, expires, plan ?: cache.plan(profile), cache.tier(profile))
        val email = o.optJSONObject("account")?.optString("email_address")?.takeIf { it.isNotEmpty() }
            ?: claims?.optString("email")?.takeIf { it.isNotEmpty() }
        if (email != null) cache.setEmail(profile, email)
        return tokens
    }

    private fun form(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }

    private fun token(bytes: Int): String = b64(ByteArray(bytes).also(random::nextBytes))

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

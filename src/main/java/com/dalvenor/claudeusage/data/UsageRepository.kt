package com.dalvenor.claudeusage.data

import android.content.Context
import com.dalvenor.claudeusage.data.source.Sources
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads each account's usage from its provider and keeps it: the raw answer and status in
 * [UsageCache], a point per reading in [HistoryStore], the account list in [ProfileRegistry].
 * The sample runs the same class over in-memory stores and fetches nothing.
 */
class UsageRepository private constructor(
    private val context: Context,
    private val cache: UsageCache,
    private val registry: ProfileRegistry,
    private val history: HistoryStore,
    private val log: SessionLog,
    private val sample: Boolean,
) {
    /** [interactive]: the screens' repository; they open its stores off the main thread through [warmUp]. */
    @Suppress("UNUSED_PARAMETER")
    constructor(context: Context, interactive: Boolean = false) : this(
        context.applicationContext,
        UsageCache(context),
        ProfileRegistry(context),
        HistoryStore(context),
        SessionLog(context),
        false,
    ) {
        ApiClient.load(context)
    }

    fun snapshot(profile: Profile): Snapshot = cache.snapshot(profile)
    fun profiles(): List<Profile> = registry.all()
    fun configuredProfiles(): List<Profile> = registry.all().filter { hasCredentials(it) }
    fun registry(): ProfileRegistry = registry
    fun cacheSettings(): UsageCache = cache
    fun history(): HistoryStore = history
    fun isSample(): Boolean = sample
    fun keyOf(profile: Profile): String = profile.key
    fun hasCredentials(profile: Profile): Boolean = sample || CredentialStoreOpener.tokens(context, profile) != null
    fun plan(profile: Profile): String? = cache.plan(profile)
    fun tier(profile: Profile): String? = cache.tier(profile)

    /** Reads the account list and the credential store from disk before the screens first need them. */
    fun warmUp() {
        configuredProfiles()
    }

    /**
     * Fetches [profile]'s usage now and stores the outcome. An expired token is renewed once when
     * [allowRetry] and the account has a refresh token.
     */
    suspend fun refreshNow(profile: Profile, allowRetry: Boolean): FetchResult = withContext(Dispatchers.IO) {
        if (sample) return@withContext FetchResult.Success(snapshot(profile).data)
        val now = System.currentTimeMillis()
        val tokens = CredentialStoreOpener.tokens(context, profile)
            ?: return@withContext fail(profile, ErrorKind.AUTH, "Not signed in", now)
        val source = Sources.of(profile.provider)
        val url = ApiClient.origin(profile.provider) + source.usagePath
        try {
            var response = ApiClient.get(url, tokens.accessToken)
            if ((response.code == 401 || response.code == 403) && allowRetry && tokens.refreshToken != null) {
                val renewed = SignIn.renew(context, profile, tokens)
                if (renewed != null) response = ApiClient.get(url, renewed.accessToken)
            }
            when {
                response.code == 401 || response.code == 403 ->
                    fail(profile, ErrorKind.AUTH, "Sign-in expired (HTTP ${response.code})", now)
                response.code == 402 -> fail(profile, ErrorKind.PLAN, "This plan reports no usage limits", now)
                response.code >= 500 -> fail(profile, ErrorKind.SERVER, "Server error (HTTP ${response.code})", now)
                response.code !in 200..299 -> fail(profile, ErrorKind.INVALID_RESPONSE, "Unexpected answer (HTTP ${response.code})", now)
                else -> {
                    val data = try { source.parseUsage(response.body, now) } catch (e: Exception) { null }
                    if (data == null) {
                        fail(profile, ErrorKind.INVALID_RESPONSE, "Couldn't read the usage answer", now)
                    } else {
                        cache.saveSuccess(profile, response.body, now)
                        history.append(profile, data, now)
                        FetchResult.Success(data)
                    }
                }
            }
        } catch (e: IOException) {
            fail(profile, ErrorKind.NETWORK, "Network error: ${e.message ?: e.javaClass.simpleName}", now)
        }
    }

    suspend fun refreshAll(manual: Boolean): Map<Profile, FetchResult> =
        configuredProfiles().associateWith { refreshNow(it, manual) }

    /** A refresh from the dashboard: null when it worked, else the line to show. */
    suspend fun refresh(profile: Profile): String? = refreshNow(profile, true).let { if (it is FetchResult.Success) null else it.message }

    /** A raw GET with [profile]'s token; null when the account has none. */
    suspend fun probeEndpoint(profile: Profile, host: ApiClient.ProbeHost, path: String): ApiClient.Response? =
        withContext(Dispatchers.IO) {
            val tokens = CredentialStoreOpener.tokens(context, profile) ?: return@withContext null
            try { ApiClient.get(host.origin + path, tokens.accessToken) } catch (e: IOException) { ApiClient.Response(0, e.toString()) }
        }

    /** The sign-in page for [profile]'s provider, to open in the browser. */
    fun beginSignIn(profile: Profile): String = SignIn.begin(profile.provider)

    /**
     * Ends the sign-in begun for [profile] with the pasted code; an account not yet in the list is
     * registered. The signed-in profile, or the failure with the line to show.
     */
    suspend fun finishSignIn(profile: Profile, pasted: String): Result<Profile> = withContext(Dispatchers.IO) {
        val known = registry.contains(profile.key)
        val target = if (known) profile else registry.add(profile.provider, profile.label)
        runCatching { SignIn.finish(context, target, pasted); target }
            .onFailure { if (!known) registry.remove(target.key) }
    }

    /** Forgets the account: its tokens, cache, history and place in the list. */
    suspend fun removeProfile(profile: Profile) = withContext(Dispatchers.IO) {
        CredentialStoreOpener.clear(context, profile)
        cache.clear(profile)
        history.clear(profile)
        registry.remove(profile.key)
    }

    /** Drops an account whose sign-in never finished; false when it holds credentials. */
    suspend fun abandonProfile(profile: Profile): Boolean = withContext(Dispatchers.IO) {
        if (hasCredentials(profile) || registry.all().none { it.key == profile.key }) return@withContext false
        cache.clear(profile)
        registry.remove(profile.key)
        true
    }

    /** Drops every account left registered by an unfinished sign-in. */
    suspend fun settleProvisional() = withContext(Dispatchers.IO) {
        if (!sample) registry.all().filter { !hasCredentials(it) && it != ProfileRegistry.PLACEHOLDER }.forEach { abandonProfile(it) }
    }

    private fun fail(profile: Profile, kind: ErrorKind, message: String, now: Long): FetchResult {
        val failures = cache.failures(profile)
        val backoff = now + (BACKOFF_BASE_MS shl failures.coerceAtMost(5)).coerceAtMost(BACKOFF_MAX_MS)
        cache.saveError(profile, kind, message, now, backoff)
        return FetchResult.Error(kind, message)
    }

    companion object {
        private const val BACKOFF_BASE_MS = 60_000L
        private const val BACKOFF_MAX_MS = 30 * 60_000L

        /** The sample's repository over in-memory stores. */
        fun sample(context: Context, cache: UsageCache, registry: ProfileRegistry, history: HistoryStore, log: SessionLog): UsageRepository =
            UsageRepository(context.applicationContext, cache, registry, history, log, true)
    }
}

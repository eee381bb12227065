/*
 * Runs sign-in, usage refresh, token renewal, error classification and the update check against
 * the python stub server that StubServer starts on a free local port. Each test gets a fresh
 * server and repository in @Before, and @After closes the server, so figures posted through the
 * /_stub/ control paths do not carry over between tests. An account is signed in by reading the
 * redirect address that the sign-in page answers with and pasting either its code or the whole
 * address. Usage is then set on the server per access token and read back through refreshNow and
 * snapshot.
 */
package com.dalvenor.claudeusage.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvenor.claudeusage.StubServer
import com.dalvenor.claudeusage.channel.Channel
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, usage fetch and update check against the stubs/ replacement server, started per test. */
@RunWith(RobolectricTestRunner::class)
class FetchAgainstStubTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var stub: StubServer
    private lateinit var repo: UsageRepository

    @Before
    fun start() {
        stub = StubServer(context)
        repo = UsageRepository(context)
    }

    @After
    fun stop() = stub.close()

    /**
     * This is the access token held in the stored credentials, which the control posts use to say
     * whose usage they set.
     */
    private fun token(profile: Profile) = CredentialStoreOpener.tokens(context, profile)!!.accessToken

    /** Signs in a new account of [provider] through the app's sign-in, pasting what the page's address gives. */
    private fun signIn(provider: Provider, wholeAddress: Boolean): Profile =
        stub.signIn(repo, Profile("new", 9, provider.displayName, provider), wholeAddress)

    @Test
    fun signedInAccountsShowTheServersUsageAndItsChanges() = runBlocking {
        // The window start is an hour ago, in epoch seconds, which is the unit the control body
        // takes.
        val start = System.currentTimeMillis() / 1000 - 3600
        // Even-indexed providers paste the whole address and odd ones paste only the code, so both
        // paste paths run.
        val accounts = Provider.entries.mapIndexed { i, p -> signIn(p, wholeAddress = i % 2 == 0) }
        assertEquals(accounts, repo.configuredProfiles())
        assertTrue(UsageCache(context).email(accounts[0])!!.endsWith("@example.test"))
        assertEquals("plus", repo.plan(accounts[1]))
        for ((i, p) in accounts.withIndex()) {
            stub.control("/_stub/usage", JSONObject().put("token", token(p)).put("session", 20.0 + i).put("weekly", 7.5)
                .put("session_start", start).put("weekly_start", start))
            assertTrue(repo.refreshNow(p, false) is FetchResult.Success)
            val data = repo.snapshot(p).data!!
            assertEquals(20.0 + i, data.session!!.percent!!, 1e-9)
            assertEquals(7.5, data.weekly!!.percent!!, 1e-9)
            // Reset times follow from the posted start: the session resets five hours after it and
            // the weekly window seven days after it.
            assertEquals(Instant.ofEpochSecond(start + 5 * 3600), data.session!!.resetsAt)
            assertEquals(Instant.ofEpochSecond(start + 7 * 24 * 3600), data.weekly!!.resetsAt)
        }
        // New usage on the server, and an access token that expired meanwhile: the next refresh renews it.
        val gpt = accounts[1]
        val old = token(gpt)
        // The usage is set under the old token, and then that token is revoked. The refresh must
        // renew the token and still read 64.
        stub.control("/_stub/usage", JSONObject().put("token", old).put("session", 64.0))
        stub.control("/_stub/revoke", JSONObject().put("token", old))
        assertTrue(repo.refreshNow(gpt, true) is FetchResult.Success)
        assertNotEquals(old, token(gpt))
        assertEquals(64.0, repo.snapshot(gpt).data!!.session!!.percent!!, 1e-9)
        // There are two points, one from the loop's refresh and one from this refresh.
        assertEquals(2, HistoryStore(context).points(gpt).size)
    }

    @Test
    fun refusedCodeRegistersNothingAndRevokedSignInIsAuth() = runBlocking {
        repo.beginSignIn(ProfileRegistry.PLACEHOLDER)
        // A refused code fails finishSignIn and leaves the placeholder draft unregistered.
        assertTrue(repo.finishSignIn(ProfileRegistry.PLACEHOLDER, "bad").isFailure)
        assertFalse(repo.registry().contains(ProfileRegistry.PLACEHOLDER.key))

        val p = signIn(Provider.CLAUDE, wholeAddress = false)
        // With "all" set, the refresh ends as an AUTH error and the account is marked for sign-in
        // again, unlike the renewal in the first test.
        stub.control("/_stub/revoke", JSONObject().put("token", token(p)).put("all", true))
        val result = repo.refreshNow(p, true)
        assertEquals(ErrorKind.AUTH, (result as FetchResult.Error).kind)
        assertEquals(AuthState.REAUTH_NEEDED, repo.snapshot(p).authState)
    }

    @Test
    fun stoppedServerIsNetwork() = runBlocking {
        val p = signIn(Provider.ANTIGRAVITY, wholeAddress = true)
        // The app stays pointed at the now closed port, and refreshNow reports that as NETWORK.
        stop()
        val result = repo.refreshNow(p, true)
        assertEquals(ErrorKind.NETWORK, (result as FetchResult.Error).kind)
    }

    @Test
    fun updateCheckReadsTheReleaseFeedOncePerInterval() {
        val cache = UsageCache(context)
        stub.control("/_stub/release", JSONObject().put("version", "2.1"))
        Channel.autoCheck(context, cache)
        assertEquals("2.1 is available", cache.updateStatus())
        // Within the interval the gate skips the feed, so the newer answer is not read.
        stub.control("/_stub/release", JSONObject().put("version", "2.0"))
        // This second check falls within the interval, so 2.0 is never read and 2.1 stays.
        Channel.autoCheck(context, cache)
        assertEquals("2.1", cache.latestVersion())
        val now = System.currentTimeMillis()
        // A last check exactly one interval ago is already due. With false as the first argument,
        // nothing is due, even with a last check at 0.
        assertTrue(UpdateGate.shouldCheckNow(true, now, now - UpdateGate.INTERVAL_MS))
        assertFalse(UpdateGate.shouldCheckNow(false, now, 0L))
    }
}

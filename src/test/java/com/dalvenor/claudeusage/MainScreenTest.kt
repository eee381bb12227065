/*
 * Drives MainActivity end to end under Robolectric through the Compose test rule. The tests cover
 * the sample-data path, a launch with an account extra, sign-in and refresh against a local stub
 * server, a crash recorded and shown on the next start, and layout and Settings choices showing on
 * the dashboard. Each test stores its accounts, tokens or cached errors before launching the
 * activity. The After hook leaves sample mode after every test, since two tests enter it through
 * the empty state.
 */
package com.dalvenor.claudeusage

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvenor.claudeusage.data.ApiClient
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.ErrorKind
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.work.TestWork
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The empty rule sets no content of its own; the screen comes from the activity that each test
     * launches with ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun leaveSample() { SampleMode.exit() }

    /**
     * Requires both the label and the Tab role, so the same words elsewhere on screen do not
     * match.
     */
    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test
    fun newUserEntersSampleDataSeesTabsDashboardSummaryAndHistory() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // A new user has no account: the empty state offers the sample.
            rule.onNodeWithText("Try with sample data").performClick()
            rule.waitForIdle()
            // The sample opens on the All summary, with a tab per sample account.
            for (label in listOf("All", "Teams", "Personal", "Lab")) rule.onNode(tab(label)).assertExists()
            rule.onNodeWithText("Pace map").assertExists()
            // Lab's dashboard: weekly 64% leads as the tile, the 5-hour card shows 62%.
            rule.onNode(tab("Lab")).performClick()
            rule.waitForIdle()
            rule.onNode(hasContentDescription("Weekly usage 64%")).assertExists()
            // The same percentage can appear on more than one node, so only the first match is
            // checked.
            rule.onAllNodesWithText("62%").onFirst().assertExists()
            rule.onNodeWithText("Sample data · nothing is fetched").assertExists()
            rule.onNodeWithContentDescription("History").performClick()
            rule.onAllNodesWithText("5-hour peak", substring = true).onFirst().assertExists()
        }
    }

    @Test
    fun launchForAnAccountWithAnExpiredSignInOffersSignInAgainWhichOpensSettings() {
        // Binds a free port and closes it at once, so the API points at a local address where
        // fetches fail to connect.
        ApiClient.setServer(context, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        TestWork.install(context, run = false)
        val registry = ProfileRegistry(context)
        val work = registry.add(Provider.CLAUDE, "Work")
        val home = registry.add(Provider.CHATGPT, "Home")
        // The stored tokens make both accounts signed in; without credentials the start drops an
        // account as an unfinished sign-in.
        for (p in listOf(work, home)) CredentialStoreOpener.save(context, p, CredentialStoreOpener.Tokens("t", null, 0L))
        val now = System.currentTimeMillis()
        // Only Home gets a cached AUTH error with "HTTP 401" as its text, which the screen turns
        // into the expired sign-in card checked below.
        UsageCache(context).saveError(home, ErrorKind.AUTH, "HTTP 401", now, now + 60_000)
        val launch = Intent(context, MainActivity::class.java).putExtra("profile", home.key)
        ActivityScenario.launch<MainActivity>(launch).use {
            // The "profile" extra opens that account's tab, which shows its error and the way out.
            rule.onNodeWithText("ChatGPT sign-in expired").assertExists()
            rule.onNodeWithText("HTTP 401", substring = true).assertExists()
            rule.onNodeWithText("Sign in again").performClick()
            // A Back button shows that Sign in again opened Settings over the main screen.
            rule.onNodeWithContentDescription("Back").assertExists()
        }
    }

    @Test
    fun signedInAccountShowsTheServersFiguresRefreshFetchesNewOnesAndARefusedTokenAsksToSignInAgain() {
        StubServer(context).use { stub ->
            TestWork.install(context, run = false)
            val repo = UsageRepository(context)
            val profile = stub.signIn(repo, com.dalvenor.claudeusage.data.Profile("new", 0, "Claude", Provider.CLAUDE))
            val token = CredentialStoreOpener.tokens(context, profile)!!.accessToken
            // Sets the figures the stub returns for this access token, which is read from the
            // stored credentials after sign-in.
            fun usage(body: JSONObject) = stub.control("/_stub/usage", body.put("token", token))
            usage(JSONObject().put("session", 30.0).put("weekly", 12.0))
            // A refresh before launch fills the cache, so the first frame already shows 30%.
            runBlocking { repo.refreshNow(profile, false) }
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.onNodeWithText("30%").assertExists()
                usage(JSONObject().put("session", 47.0).put("weekly", 12.0))
                rule.onNodeWithText("Refresh now").performScrollTo().performClick()
                // Refresh finishes asynchronously, so the test polls the tree for up to ten
                // seconds rather than asserting at once.
                rule.waitUntil(10_000) { rule.onAllNodesWithText("47%").fetchSemanticsNodes().isNotEmpty() }
                // Revoking every token makes the stub refuse the next refresh, and the screen
                // answers with Sign in again.
                stub.control("/_stub/revoke", JSONObject().put("token", token).put("all", true))
                rule.onNodeWithText("Refresh now").performScrollTo().performClick()
                rule.waitUntil(10_000) { rule.onAllNodesWithText("Sign in again").fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }

    @Test
    fun aCrashOnTheMainThreadIsShownByTheCrashCardAfterTheNextStart() {
        val app = context as CooldownApp
        // The process-wide default handler is saved here and restored in finally, so the handlers
        // set in this test do not outlive it.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val main = android.os.Looper.getMainLooper().thread
        try {
            // A no-op default is put in place before install, so whatever handler CrashHandler
            // finds already set does nothing with the crash.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            com.dalvenor.claudeusage.diag.CrashHandler.install(app)
            // Delivers the crash by hand for the main looper's thread, through the default handler
            // that install left in place.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(main, IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        // Calling onCreate again acts as the next start, which files the crash recorded above.
        app.onCreate() // the next start files it
        val work = ProfileRegistry(context).add(Provider.CLAUDE, "Work")
        // A signed-in account is stored before launch, so the main screen shows that account
        // instead of the empty state.
        CredentialStoreOpener.save(context, work, CredentialStoreOpener.Tokens("t", null, 0L))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("The app stopped last time").assertExists()
            // The card names the thread the crash came from, here the main looper's thread.
            rule.onNodeWithText("on ${main.name}", substring = true).assertExists()
            rule.onNodeWithText("Dismiss").performClick()
            rule.onNodeWithText("The app stopped last time").assertDoesNotExist()
        }
    }

    @Test
    fun layoutSheetReorderAndUsedLeftChoicesShowOnTheMainScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Try with sample data").performClick()
            rule.onNode(tab("Teams")).performClick()
            // Returns the y position in the root of the first node with that text; a smaller value
            // means higher on screen.
            fun top(text: String) = rule.onAllNodesWithText(text).onFirst().fetchSemanticsNode().positionInRoot.y
            check(top("Model limits") < top("Extra usage"))
            // Credits dragged above the other cards in the sheet from the overflow menu: the dashboard follows.
            rule.onNodeWithContentDescription("More").performClick()
            rule.onNodeWithText("Card layout…").performClick()
            // Handle index 3 is the fourth card, Credits; swiping it 200 pixels up moves it above
            // the cards before it.
            rule.onAllNodesWithContentDescription("Drag to move")[3].performTouchInput { swipeUp(startY = centerY, endY = centerY - 200f) }
            rule.onNodeWithText("Done").performClick()
            rule.waitForIdle()
            check(top("Extra usage") < top("Model limits"))
            // Used/left and the account order chosen in Settings show on the main tabs.
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNode(tab("Appearance")).performClick()
            rule.onNodeWithText("Left").performScrollTo().performClick()
            rule.onNode(tab("Accounts")).performClick()
            rule.onNodeWithText("Reorder").performScrollTo().performClick()
            // Move up on the second row swaps the first two accounts, so the final check expects
            // Personal to the left of Teams.
            rule.onAllNodesWithContentDescription("Move up")[1].performClick()
            rule.onNodeWithText("Done").performClick()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.waitForIdle()
            // With Left chosen, the figures read as what remains, written as "N% left".
            rule.onAllNodesWithText("82% left").onFirst().assertExists()
            // Returns the x position of the first tab with that label; a smaller value means
            // further left.
            val left = { label: String -> rule.onAllNodes(tab(label)).onFirst().fetchSemanticsNode().positionInRoot.x }
            check(left("Personal") < left("Teams"))
        }
    }
}

/*
 * Runs the account lifecycle through the real MainActivity against StubServer. The first test adds
 * a Claude account, follows its sign-in page to the redirect that carries the code, pastes the
 * code back, then clears the account's history and removes it. The second test shows that an
 * account left half-added, with the browser opened but no code pasted, is gone after the activity
 * is launched again, while a signed-in account stays. TestWork is installed with run = false
 * before each launch.
 */
package com.dalvenor.claudeusage

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvenor.claudeusage.data.AccountTag
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.SignIn
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.work.TestWork
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAccountsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun newUserAddsAnAccountOnTheStubServerSeesItOnTheMainScreenClearsItsHistoryAndRemovesIt() {
        StubServer(app).use {
            TestWork.install(app, run = false)
            val repo = UsageRepository(app)
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.onNodeWithContentDescription("Settings").performClick()
                // Adding a Claude account opens its sign-in page; the page's answer carries the code to paste back.
                rule.onAllNodesWithText("+ Add account")[0].performScrollTo().performClick()
                var browsed: Intent? = null
                // Drains every activity Robolectric recorded as started and keeps the last
                // ACTION_VIEW intent, which opens the sign-in page; a poll that finds none keeps
                // the earlier catch.
                rule.waitUntil(10_000) { browsed = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_VIEW } ?: browsed; browsed != null }
                val page = URL(browsed!!.dataString)
                // Redirects are not followed, so the Location header of the page's answer can be
                // read and the code taken from it.
                val conn = (page.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
                // The added account's sheet offers its tag; the pick is kept through the sign-in.
                rule.onNodeWithText("Work").performClick()
                rule.onNodeWithText("Paste the code from the sign-in page").performTextInput(SignIn.codeOf(conn.getHeaderField("Location"))!!)
                rule.onNodeWithText("Continue").performClick()
                // Waits until the account is configured and its first fetch has written a history
                // point, so clearing the history below has something to remove.
                rule.waitUntil(10_000) { repo.configuredProfiles().isNotEmpty() && repo.history().points(repo.configuredProfiles()[0]).isNotEmpty() }
                val profile = repo.configuredProfiles()[0]
                assertEquals(AccountTag.WORK, repo.cacheSettings().tag(profile))
                rule.onNodeWithContentDescription("Back").performClick()
                rule.onNodeWithText("Refresh now").assertExists()
                rule.onNodeWithContentDescription("Settings").performClick()
                rule.onNodeWithContentDescription("Account options").performScrollTo().performClick()
                rule.onNodeWithText("Clear usage history…").performClick()
                rule.onNodeWithText("Clear history").performClick()
                assertEquals(0, repo.history().points(profile).size)
                rule.onNodeWithContentDescription("Account options").performScrollTo().performClick()
                rule.onNodeWithText("Remove account").performClick()
                // The same label is tapped twice: first the entry in the options menu, then the
                // button that confirms it.
                rule.onNodeWithText("Remove account").performClick()
                rule.waitUntil(10_000) { repo.configuredProfiles().isEmpty() }
            }
        }
    }

    @Test
    fun anAccountWhoseSignInNeverFinishedIsDroppedOnTheNextStartASignedInOneStays() {
        StubServer(app).use { stub ->
            TestWork.install(app, run = false)
            val repo = UsageRepository(app)
            // Signs in a ChatGPT account through the stub before the activity starts, so it holds
            // credentials on every launch.
            val signedIn = stub.signIn(repo, Profile("new", 0, "Home", Provider.CHATGPT))
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.onNodeWithContentDescription("Settings").performClick()
                rule.onAllNodesWithText("+ Add account")[0].performScrollTo().performClick()
                rule.waitUntil(10_000) { generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW } }
                // Tapping + Add account registers a second profile before any sign-in, so two
                // profiles exist while the browser is open.
                assertEquals(2, repo.profiles().size)
            }
            // The second launch is the next start: it drops the profile that never got credentials
            // and keeps only the signed-in one.
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitUntil(10_000) { repo.profiles() == listOf(signedIn) }
            }
        }
    }
}

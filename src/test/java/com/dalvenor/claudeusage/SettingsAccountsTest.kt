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
                rule.waitUntil(10_000) { browsed = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_VIEW } ?: browsed; browsed != null }
                val page = URL(browsed!!.dataString)
                val conn = (page.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
                rule.onNodeWithText("Paste the code from the sign-in page").performTextInput(SignIn.codeOf(conn.getHeaderField("Location"))!!)
                rule.onNodeWithText("Continue").performClick()
                rule.waitUntil(10_000) { repo.configuredProfiles().isNotEmpty() && repo.history().points(repo.configuredProfiles()[0]).isNotEmpty() }
                val profile = repo.configuredProfiles()[0]
                rule.onNodeWithContentDescription("Back").performClick()
                rule.onNodeWithText("Refresh now").assertExists()
                rule.onNodeWithContentDescription("Settings").performClick()
                rule.onNodeWithContentDescription("Account options").performScrollTo().performClick()
                rule.onNodeWithText("Clear usage history…").performClick()
                rule.onNodeWithText("Clear history").performClick()
                assertEquals(0, repo.history().points(profile).size)
                rule.onNodeWithContentDescription("Account options").performScrollTo().performClick()
                rule.onNodeWithText("Remove account").performClick()
                rule.onNodeWithText("Remove account").performClick()
                rule.waitUntil(10_000) { repo.configuredProfiles().isEmpty() }
            }
        }
    }
}

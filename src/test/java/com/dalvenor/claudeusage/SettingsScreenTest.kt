/*
 * Checks the Settings screen inside the App composable, hosted in a bare ComponentActivity. The
 * tests cover theme and used/left choices being stored and shown, the tab header scrolling when
 * narrow and sharing the width when wide, rename, tag and reorder of two accounts being stored,
 * and Continue staying off for a blank pasted code. Native graphics mode gives text real widths,
 * which the header checks depend on. Every test reaches Settings the same way, through
 * openSettings and the top bar's Settings button.
 */
package com.dalvenor.claudeusage

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalvenor.claudeusage.data.AccountTag
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.ProvideWidthClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, for the tab header's fit
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /** The app as the activity shows it, opened on Settings from the top bar. */
    private fun openSettings() {
        rule.setContent { ProvideWidthClass { App(ProfileRegistry(rule.activity).first(), false) } }
        rule.onNodeWithContentDescription("Settings").performClick()
    }

    @Test
    fun themeAndUsedLeftChoicesAreStoredAndShown() {
        // Appearance holds the theme and used/left choices, so its tab is opened before they are
        // picked.
        openSettings()
        rule.onNodeWithText("Appearance").performClick()
        rule.onNodeWithText("Dark").performScrollTo().performClick()
        rule.onNodeWithText("Left").performScrollTo().performClick()
        // Shown at once: the app's own state now selects them.
        rule.onNodeWithText("Dark").assertIsSelected()
        rule.onNodeWithText("Left").assertIsSelected()
        // A new UsageCache over the same context reads what the screen stored, so this checks that
        // the choices were persisted and not only held in screen state.
        val cache = UsageCache(rule.activity)
        assertEquals("dark", cache.themeMode())
        assertEquals(PaceText.Mode.LEFT, cache.usageMode())
    }

    /** The header's tabs, left to right, at their full (unclipped) widths. */
    private fun tabWidths() =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes().map { it.size.width }

    @Test
    fun narrowHeaderScrollsAndATabClickShowsItsSection() {
        openSettings()
        // At 320dp "Notifications" outgrows a quarter of the width: the tabs keep their widths and run past the edge.
        assertTrue(tabWidths().sum() > rule.onRoot().fetchSemanticsNode().size.width)
        rule.onNodeWithText("About").performClick()
        // assertIsDisplayed, not assertExists, is used because clicking About has to bring its
        // Diagnostics section into view.
        rule.onNodeWithText("Diagnostics").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "w480dp-xxhdpi")
    fun wideHeaderSharesTheWidthInFixedTabs() {
        openSettings()
        assertEquals(1, tabWidths().distinct().size)
    }

    @Test
    fun renameTagAndReorderOfTwoAccountsAreStored() {
        val registry = ProfileRegistry(rule.activity)
        val first = registry.add(Provider.CLAUDE)
        val second = registry.add(Provider.CHATGPT)
        // Signed in: an account without credentials is an unfinished sign-in, which the start drops.
        for (p in listOf(first, second)) CredentialStoreOpener.save(rule.activity, p, CredentialStoreOpener.Tokens("t", null, 0L))
        openSettings()
        // Index 1 picks the second options button, which belongs to the second registered account,
        // the ChatGPT one.
        val options = { rule.onAllNodesWithContentDescription("Account options")[1].performScrollTo().performClick() }
        options(); rule.onNodeWithText("Rename…").performClick()
        // The rename field is found by its text action together with the current label, and its
        // whole text is replaced.
        rule.onNode(hasSetTextAction() and hasText(second.label)).performTextReplacement("Work GPT")
        rule.onNodeWithText("Save").performClick()
        options(); rule.onNodeWithText("Tag…").performClick()
        rule.onNodeWithText("Work").performClick()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Reorder").performScrollTo().performClick()
        // Move up on the second row swaps the two accounts, so the registry order checked below is
        // second, then first.
        rule.onAllNodesWithContentDescription("Move up")[1].performClick()
        rule.waitForIdle()
        // New UsageCache instances read the label and tag back from storage, not from the screen.
        assertEquals("Work GPT", UsageCache(rule.activity).profileLabel(second))
        assertEquals(AccountTag.WORK, UsageCache(rule.activity).tag(second))
        assertEquals(listOf(second.key, first.key), registry.all().map { it.key })
    }

    @Test
    fun aBlankPastedCodeLeavesContinueOff() {
        // An account is added without stored tokens, so Settings has an account to offer the
        // sign-in for.
        ProfileRegistry(rule.activity).add(Provider.CLAUDE)
        openSettings()
        rule.onNodeWithText("Sign in on this phone").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        // Three spaces count as blank, so Continue stays off; the non-blank code "4/abc" below
        // turns it on.
        rule.onNodeWithText("Paste the code from the sign-in page").performTextInput("   ")
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        rule.onNodeWithText("Paste the code from the sign-in page").performTextReplacement("4/abc")
        rule.onNodeWithText("Continue").assertIsEnabled()
    }
}

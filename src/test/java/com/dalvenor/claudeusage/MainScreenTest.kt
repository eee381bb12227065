package com.dalvenor.claudeusage

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvenor.claudeusage.data.SampleMode
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun leaveSample() { SampleMode.exit() }

    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test
    fun newUserEntersSampleDataSeesTabsDashboardSummaryAndHistory() {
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
        rule.onAllNodesWithText("62%").onFirst().assertExists()
        rule.onNodeWithText("Sample data · nothing is fetched").assertExists()
        rule.onNodeWithContentDescription("History").performClick()
        rule.onAllNodesWithText("5-hour peak", substring = true).onFirst().assertExists()
    }
}

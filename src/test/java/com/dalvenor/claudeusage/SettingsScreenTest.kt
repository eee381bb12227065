package com.dalvenor.claudeusage

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalvenor.claudeusage.data.AccountTag
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.ui.PaceText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun show(repo: UsageRepository, theme: androidx.compose.runtime.MutableState<String>, mode: androidx.compose.runtime.MutableState<PaceText.Mode>) {
        val cache = repo.cacheSettings()
        rule.setContent {
            SettingsScreen(
                repository = repo, showSampleBanner = false,
                videoTitle = theme.value, onVideoTitleChange = { theme.value = it },
                videoSubtitle = cache.timeFormat(), onVideoSubtitleChange = {},
                paceMode = mode.value, onPaceModeChange = { mode.value = it },
                markMode = cache.usageEndMark(), onMarkModeChange = {},
                pacingAverageFirst = false, onFirstChange = {}, compactAxis = true, onAxisSetChange = {},
                density = cache.density(), onDensityChange = {}, chartSize = cache.chartSize(), onChartSizeChange = {},
                chartOrientation = cache.chartOrientation(), onChartOrientationChange = {},
                resetKey = cache.themeColorName(), onResetKeyChange = {}, showSaveKeyDialog = false, onSaveKey = {},
                isDemo = false, onSampleClick = {}, onOpenAbout = {},
            )
        }
    }

    @Test
    fun themeAndUsedLeftChoicesAreStoredAndShown() {
        val repo = UsageRepository(rule.activity)
        val theme = mutableStateOf(repo.cacheSettings().themeMode())
        val mode = mutableStateOf(repo.cacheSettings().usageMode())
        show(repo, theme, mode)
        rule.onNodeWithText("Dark").performScrollTo().performClick()
        rule.onNodeWithText("Left").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("dark", repo.cacheSettings().themeMode())
        assertEquals("dark", theme.value)
        assertEquals(PaceText.Mode.LEFT, repo.cacheSettings().usageMode())
        assertEquals(PaceText.Mode.LEFT, mode.value)
    }

    @Test
    fun renameTagAndReorderOfTwoAccountsAreStored() {
        val repo = UsageRepository(rule.activity)
        val first = repo.registry().add(Provider.CLAUDE)
        val second = repo.registry().add(Provider.CHATGPT)
        show(repo, mutableStateOf("system"), mutableStateOf(PaceText.Mode.USED))
        val options = { rule.onAllNodesWithContentDescription("Account options")[1].performScrollTo().performClick() }
        options(); rule.onNodeWithText("Rename…").performClick()
        rule.onNode(hasSetTextAction() and hasText(second.label)).performTextReplacement("Work GPT")
        rule.onNodeWithText("Save").performClick()
        options(); rule.onNodeWithText("Tag…").performClick()
        rule.onNodeWithText("Work").performClick()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Reorder").performScrollTo().performClick()
        rule.onAllNodesWithContentDescription("Move up")[1].performClick()
        rule.waitForIdle()
        assertEquals("Work GPT", repo.cacheSettings().profileLabel(second))
        assertEquals(AccountTag.WORK, repo.cacheSettings().tag(second))
        assertEquals(listOf(second.key, first.key), repo.registry().all().map { it.key })
    }

    @Test
    fun aBlankPastedCodeLeavesContinueOff() {
        val repo = UsageRepository(rule.activity)
        repo.registry().add(Provider.CLAUDE)
        show(repo, mutableStateOf("system"), mutableStateOf(PaceText.Mode.USED))
        rule.onNodeWithText("Sign in on this phone").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        rule.onNodeWithText("Paste the code from the sign-in page").performTextInput("   ")
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        rule.onNodeWithText("Paste the code from the sign-in page").performTextReplacement("4/abc")
        rule.onNodeWithText("Continue").assertIsEnabled()
    }
}

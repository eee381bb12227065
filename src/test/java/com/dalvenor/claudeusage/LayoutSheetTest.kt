/*
 * Renders LayoutSheet alone for a newly added Claude account and drags one card's handle down the
 * list. It then reads the layout back from the same cache to see where the card and the fold ended
 * up, and that the change callback ran.
 */
package com.dalvenor.claudeusage

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.dalvenor.claudeusage.data.CardId
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutSheetTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun draggingTheLastShownCardPastTheDividerFoldsItAndStoresTheLayout() {
        val repo = UsageRepository(rule.activity)
        val profile = repo.registry().add(Provider.CLAUDE)
        val cache = repo.cacheSettings()
        // Counts calls of the first callback, so the last check only needs the drag to have
        // reported a change at least once.
        var changes = 0
        rule.setContent { LayoutSheet(profile, cache, setOf(CardId.SESSION, CardId.WEEKLY), { changes++ }, {}) }
        rule.onNodeWithText("Behind More").assertExists()
        // Credits is the fourth card; drag it far down, past the divider (which stands last by default).
        rule.onAllNodesWithContentDescription("Drag to move")[3].performTouchInput { swipeDown(startY = centerY, endY = centerY + 400f) }
        rule.waitForIdle()
        // A foldAt of 3 keeps the first three cards in the main set, so Credits, now last in the
        // order, is the one behind the divider.
        assertEquals(3, cache.layout(profile).foldAt)
        assertEquals(CardId.CREDITS, cache.layout(profile).order.last())
        assertEquals(true, changes > 0)
    }
}

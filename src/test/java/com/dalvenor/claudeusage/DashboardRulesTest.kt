package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.data.CardId.CREDITS
import com.dalvenor.claudeusage.data.CardId.MODELS
import com.dalvenor.claudeusage.data.CardId.SESSION
import com.dalvenor.claudeusage.data.CardId.WEEKLY
import com.dalvenor.claudeusage.data.CardLayout
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.SpendCredits
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The dashboard's card rules: headline order, the fold, what the data fills, the tile's face, the chart model. */
class DashboardRulesTest {
    @Test
    fun headlineOrdersTheWindowsAndTheFoldSplitsTheCardsTheDataFills() {
        val stored = CardLayout(listOf(SESSION, WEEKLY, MODELS, CREDITS), foldAt = 2)
        // Weekly leads unless the headline is five-hour; the fold stays where the user put it.
        val weeklyFirst = cardOrderLayout(stored, Headline.WEEKLY)
        assertEquals(CardLayout(listOf(WEEKLY, SESSION, MODELS, CREDITS), 2), weeklyFirst)
        assertEquals(stored, cardOrderLayout(stored, Headline.FIVE_HOUR))
        assertFalse(tileStartsOnFive(weeklyFirst, hasSession = true))
        assertTrue(tileStartsOnFive(stored, hasSession = true))
        assertFalse(tileStartsOnFive(stored, hasSession = false))
        // Credits only when the account opted in; no models card without model caps.
        val w = UsageWindow(40.0, null)
        val data = UsageData(w, w, emptyList(), SpendCredits(1200, 5000, 2, "USD", null))
        assertEquals(setOf(SESSION, WEEKLY), dataCards(data, creditsOn = false))
        assertEquals(emptySet<Any>(), dataCards(null, creditsOn = true))
        // A card the layout lacks is not lost: it joins the main set.
        val drawn = drawnCards(CardLayout(listOf(WEEKLY, CREDITS), 1), dataCards(data, creditsOn = true))
        assertEquals(DrawnCards(main = listOf(WEEKLY, SESSION), folded = listOf(CREDITS)), drawn)
        // A saved chart model that is no longer reported falls back to the overall weekly chart.
        assertEquals("Fable", weeklyChartSelection("Fable", listOf("Fable")))
        assertNull(weeklyChartSelection("Fable", listOf("Opus")))
    }
}

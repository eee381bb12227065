package com.dalvenor.claudeusage

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import com.dalvenor.claudeusage.data.CardId
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.ui.ChartOrientation
import com.dalvenor.claudeusage.ui.ChartSize
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.SparkGeometry
import com.dalvenor.claudeusage.ui.hit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The window cards' live chart: the sample a touch selects, and the chart in the cards on sample data, tapped. */
@RunWith(RobolectricTestRunner::class)
class UsageSparklineTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun touchSelectsTheNearestSampleAlongTimeAndCardsChartTheirWindow() {
        val samples = listOf(0L to 10.0, 500L to 50.0, 1000L to 90.0)
        // Across, time runs along x (480 ms here); down, along y, whatever the x of the touch.
        val across = SparkGeometry(200f, 100f, Density(1f), 0, 1000)
        assertEquals(500L to 50.0, across.hit(Offset(96f, 5f), samples))
        val down = SparkGeometry(200f, 100f, Density(1f), 0, 1000, ChartOrientation.DOWN)
        assertEquals(500L to 50.0, down.hit(Offset(195f, 48f), samples))
        assertEquals(0L to 10.0, down.hit(Offset(195f, 20f), samples))

        val repo = SampleMode.build(rule.activity, System.currentTimeMillis())
        val profile = repo.configuredProfiles().first()
        val data = repo.snapshot(profile).data!!
        val history = repo.history().points(profile)
        var toggled = 0
        rule.setContent {
            Column {
                for ((id, orientation) in listOf(CardId.SESSION to ChartOrientation.ACROSS, CardId.WEEKLY to ChartOrientation.DOWN)) {
                    MainCard(
                        id, false, data, history, true, { toggled++ }, null, {}, profile, false, PaceText.Mode.USED, false, true,
                        ChartSize.DEFAULT, orientation, true, false, null, false,
                    )
                }
            }
        }
        // Both windows find their readings in the seeded history.
        rule.onNodeWithText("Not enough history", substring = true).assertDoesNotExist()
        // A tap into the session chart labels the nearest reading (the latest, 46%) and leaves the card expanded.
        val above = rule.onNodeWithText("Resets in", substring = true, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        rule.onRoot().performTouchInput { click(Offset(150f, above.bottom + 50f)) }
        rule.onNodeWithText("· 46%", substring = true).assertExists()
        assertEquals(0, toggled)
    }
}

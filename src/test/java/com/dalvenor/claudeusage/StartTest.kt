package com.dalvenor.claudeusage

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.dalvenor.claudeusage.data.SampleMode
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): opens MainActivity as a new user sees it (`-Dstart=new`) or enters the
 * sample from its entry (`-Dstart=sample`), clicks `-Dstart.click=` texts or descriptions in turn,
 * prints the screen's texts and writes target/start.png. Skipped unless -Dstart is given.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // Skipped in the ordinary test run, before the activity is launched.
        @BeforeClass @JvmStatic fun onlyWhenAsked() = assumeTrue(System.getProperty("start") != null)
    }

    @Test
    fun start() {
        val start = System.getProperty("start")
        val clicks = (if (start == "sample") listOf("Try with sample data") else emptyList()) +
            System.getProperty("start.click").orEmpty().split(',').filter { it.isNotBlank() }
        for (c in clicks) {
            rule.onAllNodes(hasText(c) or hasContentDescription(c)).onFirst().performClick()
            rule.waitForIdle()
        }
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
                n.children.flatMap { walk(it) }
        // Every root: the activity's and any dialog's.
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { walk(it) }
        println("---- screen texts ----\n" + texts.joinToString("\n") + "\n----")
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("image: ${out.absolutePath}")
        SampleMode.exit()
    }
}

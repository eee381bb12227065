package com.dalvenor.claudeusage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.UsageRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): opens MainActivity as a new user sees it (`-Dstart=new`), enters the sample from
 * its entry (`-Dstart=sample`), or signs in an account per provider on the stubs/ server first (`-Dstart=server`);
 * clicks the `-Dstart.click=` texts or descriptions in turn, prints the screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val start = System.getProperty("start")
        val server = if (start == "server") serveAccounts(ApplicationProvider.getApplicationContext()) else null
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val clicks = (if (start == "sample") listOf("Try with sample data") else emptyList()) +
                    System.getProperty("start.click").orEmpty().split(',').filter { it.isNotBlank() }
                rule.waitForIdle()
                for (c in clicks) {
                    rule.onAllNodes(hasText(c) or hasContentDescription(c)).onFirst().performClick()
                    // Some actions finish off the main thread (the share image): give them a moment.
                    rule.waitForIdle()
                    Thread.sleep(1_000)
                    rule.waitForIdle()
                }
                fun walk(n: SemanticsNode): List<String> =
                    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
                        n.children.flatMap { walk(it) }
                // Every root: the activity's and any dialog's.
                val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { walk(it) }
                println("---- screen texts ----\n" + texts.joinToString("\n") + "\n----")
                scenario.onActivity { capture(it.window.decorView, File("target/start.png")) }
            }
        } finally {
            SampleMode.exit()
            server?.close()
        }
    }

    private fun capture(view: View, out: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("image: ${out.absolutePath}")
    }

    /** Starts stubs/server.py on this machine, points the app at it, signs in an account per provider and fetches. */
    private fun serveAccounts(context: Context): StubServer {
        val server = StubServer(context)
        val repo = UsageRepository(context)
        val begun = System.currentTimeMillis() / 1000 - 2 * 3600
        Provider.entries.forEachIndexed { i, provider ->
            val profile = server.signIn(repo, Profile("new", i, provider.displayName, provider))
            val usage = JSONObject().put("token", CredentialStoreOpener.tokens(context, profile)!!.accessToken)
                .put("session", 30.0 + 20 * i).put("weekly", 12.0 + 15 * i)
                .put("session_start", begun).put("weekly_start", begun - 86_400)
            server.control("/_stub/usage", usage)
            runBlocking { repo.refreshNow(profile, false) }
        }
        return server
    }
}

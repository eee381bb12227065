package com.dalvenor.claudeusage

import android.content.Context
import com.dalvenor.claudeusage.data.ApiClient
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.SignIn
import com.dalvenor.claudeusage.data.UsageRepository
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** The stubs/ replacement server on a free 127.0.0.1 port, with the app pointed at it; close() stops it. */
class StubServer(context: Context) : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    val origin = "http://127.0.0.1:$port"
    private val process = ProcessBuilder("python3", "stubs/server.py", "$port")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        try {
            val deadline = System.currentTimeMillis() + 10_000
            while (runCatching { ApiClient.get("$origin/_stub/ping", null).code }.getOrNull() != 200) {
                check(System.currentTimeMillis() < deadline) { "stub server did not start" }
                Thread.sleep(50)
            }
        } catch (e: Throwable) {
            close()
            throw e
        }
        ApiClient.setServer(context, origin)
    }

    /** Posts [body] to the server's control [path] (/_stub/...), which must answer 200. */
    fun control(path: String, body: JSONObject) =
        assertEquals(200, ApiClient.post(origin + path, body.toString(), "application/json").code)

    /** Signs in [draft] through the app's sign-in, pasting the code (or the whole address) the page answers with. */
    fun signIn(repo: UsageRepository, draft: Profile, wholeAddress: Boolean = false): Profile {
        val page = URL(repo.beginSignIn(draft))
        assertTrue(page.query.contains("code_challenge_method=S256"))
        val conn = (page.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val address = conn.getHeaderField("Location").also { conn.disconnect() }
        val pasted = if (wholeAddress) address else SignIn.codeOf(address)!!
        return runBlocking { repo.finishSignIn(draft, pasted) }.getOrThrow()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

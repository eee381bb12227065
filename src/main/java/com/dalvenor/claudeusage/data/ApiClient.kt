package com.dalvenor.claudeusage.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/**
 * The HTTP requests the app makes. Every server address comes from [origin]; the one "server"
 * setting (see [setServer]) points all of them at another machine, e.g. a local replacement.
 */
object ApiClient {
    private const val FILE = "api"
    private const val SERVER = "server"

    /** The hosts the diagnostics probe can reach. */
    enum class ProbeHost(val provider: Provider) {
        CLAUDE_API(Provider.CLAUDE),
        CHATGPT_API(Provider.CHATGPT),
        GEMINI_API(Provider.ANTIGRAVITY);

        val origin: String get() = origin(provider)
    }

    class Response(val code: Int, val body: String)

    @Volatile private var server: String? = null

    /** Loads the stored server setting; null keeps each provider's own origin. */
    fun load(context: Context) {
        server = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(SERVER, null)
    }

    fun setServer(context: Context, url: String?) {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(SERVER, url).commit()
        server = url?.trimEnd('/')
    }

    fun origin(provider: Provider): String = server ?: when (provider) {
        Provider.CLAUDE -> "https://api.anthropic.com"
        Provider.CHATGPT -> "https://chatgpt.com"
        Provider.ANTIGRAVITY -> "https://cloudcode-pa.googleapis.com"
    }

    /** The origin of [provider]'s sign-in page and token endpoint. */
    fun authOrigin(provider: Provider): String = server ?: when (provider) {
        Provider.CLAUDE -> "https://console.anthropic.com"
        Provider.CHATGPT -> "https://auth.openai.com"
        Provider.ANTIGRAVITY -> "https://accounts.google.com"
    }

    /** The release feed's origin for the update check. */
    fun releasesOrigin(): String = server ?: "https://api.github.com"

    /** GET with a bearer token; throws IOException when the server can't be reached. */
    fun get(url: String, token: String?): Response = request("GET", url, token, null, null)

    /** POST of a form or JSON body; throws IOException when the server can't be reached. */
    fun post(url: String, body: String, contentType: String): Response = request("POST", url, null, body, contentType)

    private fun request(method: String, url: String, token: String?, body: String?, contentType: String?): Response {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return Response(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            conn.disconnect()
        }
    }
}

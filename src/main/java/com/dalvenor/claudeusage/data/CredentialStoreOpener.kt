package com.dalvenor.claudeusage.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Opens the credential store (the tokens of each account) and publishes its live state: [State.version]
 * moves on every change, so screens re-read which accounts are signed in.
 */
object CredentialStoreOpener {
    /** [degraded]: the store could not be opened; [held]: tokens read before that are still in memory. */
    data class State(val degraded: Boolean = false, val held: Boolean = false, val version: Int = 0)

    data class Tokens(val accessToken: String, val refreshToken: String?, val expiresAtMs: Long)

    private const val FILE = "credentials"
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun tokens(context: Context, profile: Profile): Tokens? {
        val raw = prefs(context).getString(profile.key, null) ?: return null
        val o = JSONObject(raw)
        return Tokens(o.getString("access"), o.optString("refresh").takeIf { it.isNotEmpty() }, o.optLong("expires", 0L))
    }

    fun save(context: Context, profile: Profile, tokens: Tokens) {
        val o = JSONObject().put("access", tokens.accessToken).put("refresh", tokens.refreshToken ?: "").put("expires", tokens.expiresAtMs)
        prefs(context).edit().putString(profile.key, o.toString()).commit()
        bump()
    }

    fun clear(context: Context, profile: Profile) {
        prefs(context).edit().remove(profile.key).commit()
        bump()
    }

    private fun bump() = _state.update { it.copy(version = it.version + 1) }
}

package com.dalvenor.claudeusage.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The registered accounts in the user's order. Never empty: with nothing registered, one Claude
 * account without credentials stands in, so there is always a first profile to show.
 */
class ProfileRegistry private constructor(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE))

    fun all(): List<Profile> = stored().ifEmpty { listOf(PLACEHOLDER) }

    /** Whether [key] is registered (the placeholder is not). */
    fun contains(key: String): Boolean = stored().any { it.key == key }

    fun first(): Profile = all().first()

    /** The profile with [key]; an unknown or null key gives the first one. */
    fun resolve(key: String?): Profile = all().let { list -> list.firstOrNull { it.key == key } ?: list.first() }

    /** Registers a new account of [provider]; the first one takes the placeholder's key. */
    @Synchronized
    fun add(provider: Provider, label: String = provider.displayName): Profile {
        val list = stored()
        val slot = (list.maxOfOrNull { it.slot } ?: -1) + 1
        val profile = Profile("p$slot", slot, label, provider)
        save(list + profile)
        return profile
    }

    @Synchronized
    fun remove(key: String) = save(stored().filter { it.key != key })

    /** Moves the profile to [toIndex] in the stored order. */
    @Synchronized
    fun move(key: String, toIndex: Int) {
        val list = stored().toMutableList()
        val from = list.indexOfFirst { it.key == key }
        if (from < 0) return
        val p = list.removeAt(from)
        list.add(toIndex.coerceIn(0, list.size), p)
        save(list)
    }

    @Synchronized
    private fun stored(): List<Profile> {
        val arr = JSONArray(prefs.getString(LIST, null) ?: return emptyList())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Profile(o.getString("key"), o.getInt("slot"), o.getString("label"),
                Provider.fromKey(o.getString("provider")), o.optString("tag", AccountTag.PERSONAL.key))
        }
    }

    private fun save(list: List<Profile>) {
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(JSONObject().put("key", p.key).put("slot", p.slot).put("label", p.label)
                .put("provider", p.provider.key).put("tag", p.tagKey))
        }
        prefs.edit().putString(LIST, arr.toString()).commit()
    }

    companion object {
        private const val FILE = "profiles"
        private const val LIST = "list"
        val PLACEHOLDER = Profile("p0", 0, Provider.CLAUDE.displayName, Provider.CLAUDE)

        /** A registry held in memory only, holding [profiles] in order (the sample's). */
        fun inMemory(profiles: List<Profile>): ProfileRegistry =
            ProfileRegistry(MemoryPrefs()).apply { save(profiles) }
    }
}

/*
 * Implements SharedPreferences over a map in memory. Reads take the instance lock, and an Editor
 * collects changes that commit applies under the same lock. Commit then tells each registered
 * listener about each key it touched.
 */
package com.dalvenor.claudeusage.data

import android.content.SharedPreferences

/** SharedPreferences held in memory only: the sample runs on it, so nothing it does is saved. */
class MemoryPrefs : SharedPreferences {
    private val values = LinkedHashMap<String, Any?>()
    private val listeners = LinkedHashSet<SharedPreferences.OnSharedPreferenceChangeListener>()

    @Synchronized override fun getAll(): Map<String, *> = HashMap(values)
    /**
     * Each getter casts the stored value, so reading a key through another type's getter throws
     * ClassCastException instead of returning the default.
     */
    @Synchronized override fun getString(key: String, defValue: String?): String? = values[key] as String? ?: defValue
    @Suppress("UNCHECKED_CAST")
    @Synchronized override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? =
        values[key] as Set<String>? ?: defValues
    @Synchronized override fun getInt(key: String, defValue: Int): Int = values[key] as Int? ?: defValue
    @Synchronized override fun getLong(key: String, defValue: Long): Long = values[key] as Long? ?: defValue
    @Synchronized override fun getFloat(key: String, defValue: Float): Float = values[key] as Float? ?: defValue
    @Synchronized override fun getBoolean(key: String, defValue: Boolean): Boolean = values[key] as Boolean? ?: defValue
    @Synchronized override fun contains(key: String): Boolean = values.containsKey(key)
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) { listeners += l }
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) { listeners -= l }

    override fun edit(): SharedPreferences.Editor = Editor()

    private inner class Editor : SharedPreferences.Editor {
        // A null value marks a removal, so putString(key, null) removes the key just as remove
        // does.
        private val changes = LinkedHashMap<String, Any?>()
        private var clear = false

        override fun putString(key: String, value: String?) = apply { changes[key] = value }
        override fun putStringSet(key: String, values: Set<String>?) = apply { changes[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = apply { changes[key] = value }
        override fun putLong(key: String, value: Long) = apply { changes[key] = value }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value }
        override fun remove(key: String) = apply { changes[key] = null }
        override fun clear() = apply { clear = true }

        // clear takes effect before the collected changes, so puts made in the same editor survive
        // it. Listeners run outside the lock, once per changed key, and a clear on its own
        // notifies none.
        override fun commit(): Boolean {
            synchronized(this@MemoryPrefs) {
                if (clear) values.clear()
                for ((k, v) in changes) if (v == null) values.remove(k) else values[k] = v
            }
            changes.keys.forEach { k -> listeners.forEach { it.onSharedPreferenceChanged(this@MemoryPrefs, k) } }
            return true
        }

        // apply is synchronous here: it simply commits.
        override fun apply() { commit() }
    }
}

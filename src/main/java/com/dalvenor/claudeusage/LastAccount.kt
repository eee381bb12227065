/*
 * Keeps the last selected account key in private shared preferences; get returns null until set
 * has stored one.
 */
package com.dalvenor.claudeusage

import android.content.Context

/** Remembers the key of the last selected account. */
object LastAccount {
    private const val FILE = "main_ui"
    private const val KEY = "lastAccount"

    fun get(context: Context): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)

    fun set(context: Context, key: String) {
        // apply() writes to disk in the background, but a later get already sees the new key.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, key).apply()
    }
}

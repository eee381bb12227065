package com.dalvenor.claudeusage

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.data.UsageRepository

/** The launcher's dynamic shortcuts: one per configured account, and Refresh. */
object Shortcuts {
    fun publish(context: Context) {
        val cache = UsageCache(context)
        // The launcher takes only so many; Refresh keeps its place.
        val room = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context) - 1
        val accounts = UsageRepository(context).configuredProfiles().take(room).mapIndexed { i, p ->
            shortcut(context, "profile-${p.key}", cache.profileLabel(p), i, Intent().putExtra("profile", p.key))
        }
        val refresh = shortcut(context, "refresh", "Refresh", accounts.size, Intent().putExtra("refresh", true))
        ShortcutManagerCompat.setDynamicShortcuts(context, accounts + refresh)
    }

    /** [rank] keeps the accounts' order in the launcher's list. */
    private fun shortcut(context: Context, id: String, label: String, rank: Int, extras: Intent) =
        ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(label)
            .setRank(rank)
            .setIntent(extras.setClassName(context, MAIN).setAction(Intent.ACTION_VIEW))
            .build()

    /** The launcher activity. */
    const val MAIN = "com.dalvenor.claudeusage.MainActivity"
}

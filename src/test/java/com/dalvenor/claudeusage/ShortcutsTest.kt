/*
 * Checks that publishing shortcuts gives one dynamic shortcut per account that holds saved tokens,
 * plus a refresh shortcut placed last by rank.
 */
package com.dalvenor.claudeusage

import android.content.Context
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ApplicationProvider
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.Provider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortcutsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun publishesOneShortcutPerSignedInAccountAndRefresh() {
        // Three accounts are registered, but only Work and Home get tokens, so the ChatGPT account
        // named Unfinished must be left out.
        val registry = ProfileRegistry(context)
        val work = registry.add(Provider.CLAUDE, "Work")
        registry.add(Provider.CHATGPT, "Unfinished")
        val home = registry.add(Provider.ANTIGRAVITY, "Home")
        for (p in listOf(work, home)) CredentialStoreOpener.save(context, p, CredentialStoreOpener.Tokens("t", null, 0L))

        Shortcuts.publish(context)

        // Sorting by rank fixes the order that the assertions below compare against.
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(context).sortedBy { it.rank }
        assertEquals(listOf("Work", "Home", "Refresh"), shortcuts.map { it.shortLabel.toString() })
        // Account shortcuts carry their profile key as the "profile" extra. The refresh shortcut
        // has none, so getStringExtra gives null for it.
        assertEquals(listOf(work.key, home.key, null), shortcuts.map { it.intent.getStringExtra("profile") })
        assertEquals(true, shortcuts.last().intent.getBooleanExtra("refresh", false))
        // The first shortcut's intent targets the class named by Shortcuts.MAIN.
        assertEquals(Shortcuts.MAIN, shortcuts.first().intent.component!!.className)
    }
}

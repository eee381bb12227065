package com.dalvenor.claudeusage

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dalvenor.claudeusage.alerts.Alerts
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.share.ShareCard
import com.dalvenor.claudeusage.ui.ProvideWidthClass
import com.dalvenor.claudeusage.work.Polling

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, before the account is resolved or any UI is set.
        Alerts.retireOldChannels(this, UsageCache(this))
        // Clear files left over from earlier shares.
        ShareCard.Files.clear(this)

        // Which account to show: the "profile" extra if the launch asked for one, otherwise the last
        // account the user was viewing.
        val registry = ProfileRegistry(this)
        // The profile extra wins over the stored last account. Whichever is chosen is turned into
        // a Profile by the registry.
        val startAccount: Profile =
            registry.resolve(intent?.getStringExtra("profile") ?: LastAccount.get(this))

        // A launch can ask for a refresh via the "refresh" extra — refresh once on entry.
        if (intent?.getBooleanExtra("refresh", false) == true) {
            // This check does not depend on savedInstanceState, so it runs on every onCreate whose
            // intent carries the extra.
            Polling.refreshOnce(this, true)
        }

        Shortcuts.publish(this)

        // A launch for a named account, or a refresh launch, leaves sample mode on a fresh start.
        val openedForSpecificAccount = intent?.getStringExtra("profile") != null
        // Only on a fresh start. After recreation savedInstanceState is non-null, and sample mode
        // stays as it was.
        if (savedInstanceState == null) {
            if (!openedForSpecificAccount) {
                val isRefreshingShortcut = intent?.getBooleanExtra("refresh", false) == true
                if (isRefreshingShortcut) SampleMode.exit()
            } else {
                SampleMode.exit()
            }
        }

        setContent {
            ProvideWidthClass {
                App(
                    startAccount = startAccount,
                    openedForSpecificAccount = openedForSpecificAccount
                )
            }
        }
    }

}

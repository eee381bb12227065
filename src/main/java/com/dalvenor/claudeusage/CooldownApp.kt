package com.dalvenor.claudeusage

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.diag.CrashHandler
import com.dalvenor.claudeusage.diag.CrashStore

/** Process entry point: lets the crash capture start before any Activity exists. */
class CooldownApp : Application(), Configuration.Provider {

    // WorkManager starts on its first use, with the default configuration.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    // Installed as early as possible so crashes before onCreate are captured too.
    override fun attachBaseContext(base: Context) {
        // Must run first, because this Application cannot act as a Context until the base context
        // is attached.
        super.attachBaseContext(base)
        try {
            // Any failure is swallowed, so startup goes on without crash capture.
            CrashHandler.install(this)
        } catch (e: Exception) {
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Best-effort only, never breaks startup.
        try {
            CrashStore.fileLast(this)
        } catch (e: Exception) {
        }
        // Settles the weekly first-notice state at app start; best-effort.
        try {
            UsageCache(this).settleWeeklyFirstNotice()
        } catch (e: Exception) {
        }
    }
}

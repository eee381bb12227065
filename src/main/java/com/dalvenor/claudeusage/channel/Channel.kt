package com.dalvenor.claudeusage.channel

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.notify.UpdateNotification

/** What differs by distribution channel: this build checks the release feed itself. */
object Channel {
    /** The once-per-refresh update check. */
    fun autoCheck(context: Context, cache: UsageCache) = UpdateNotification.autoCheck(context, cache)

    /** The recovery action for an answer the app can't read: sign in again. */
    @Composable
    fun InvalidResponseAction(onAction: () -> Unit) {
        TextButton(onClick = onAction) { Text("Sign in again") }
    }
}

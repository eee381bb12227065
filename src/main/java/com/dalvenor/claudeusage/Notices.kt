package com.dalvenor.claudeusage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.ErrorKind
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.Snapshot
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.diag.CrashStore
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.statusLine
import java.time.Instant

/** Opens [url] in the browser, or in [browser]'s app when one was picked. */
internal fun openInBrowser(context: Context, url: String, browser: BrowserChoice?) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    browser?.let { intent.setPackage(it.packageName) }
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/** A plain notice card: a title, a body and its actions. */
@Composable
private fun NoticeCard(title: String, body: String, modifier: Modifier, actions: @Composable () -> Unit) {
    Card(modifier) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(body, style = MaterialTheme.typography.bodySmall)
            Row { actions() }
        }
    }
}

/** "Checked … ago" (or the sample's line) with the Refresh control. */
@Composable
fun StatusLine(
    fetchedAt: Long,
    lastAttemptAt: Long,
    lastOk: Boolean,
    refreshing: Boolean,
    now: Long,
    isSample: Boolean,
    onRefresh: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (isSample) SampleMode.STATUS_LINE else statusLine(fetchedAt, lastAttemptAt, lastOk, now),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onRefresh, enabled = !refreshing) { Text(if (refreshing) "Refreshing…" else "Refresh now") }
    }
}

/** The last fetch's error in a tinted card, with the back-off time and the action for its kind. */
@Composable
fun ErrorNotice(snapshot: Snapshot, provider: Provider, backoffUntil: Long, use24h: Boolean, onOpenSettings: () -> Unit) {
    val color = MaterialTheme.colorScheme.error
    val next = if (backoffUntil > System.currentTimeMillis()) {
        " · next try ${Fmt.timeOnly(Instant.ofEpochMilli(backoffUntil), use24h)}"
    } else ""
    Card(colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.08f))) {
        errorNoticeContent(
            ErrorKind.fromKey(snapshot.lastStatusKind), provider, color, snapshot.lastStatus + next,
            LocalContext.current, onOpenSettings,
        )
    }
}

/** One-time notice that the weekly window now leads; either button marks it seen. */
@Composable
fun WeeklyFirstNoticeCard(onDismiss: () -> Unit, onMoveToFiveHour: () -> Unit, modifier: Modifier) {
    NoticeCard(
        "Weekly now comes first",
        "Dashboards lead with the weekly window. Keep it, or put the 5-hour window back on top.",
        modifier,
    ) {
        TextButton(onClick = onDismiss) { Text("Keep weekly") }
        TextButton(onClick = onMoveToFiveHour) { Text("Back to 5-hour") }
    }
}

/** Shown while the credential store can't be opened and nothing is held: signed-in accounts are hidden. */
@Composable
fun DegradedStoreNotice(use24h: Boolean, modifier: Modifier) {
    val state by CredentialStoreOpener.state.collectAsState()
    if (!state.degraded || state.held) return
    NoticeCard("Accounts unavailable", "The credential store can't be opened right now; signed-in accounts are hidden until it can.", modifier) {}
}

/** Shown while the store is down but tokens are held in memory: the accounts must sign in again. */
@Composable
fun StoreChangeCard(realRepo: UsageRepository, use24h: Boolean, onOpenSettings: () -> Unit, modifier: Modifier) {
    val state by CredentialStoreOpener.state.collectAsState()
    if (!state.degraded || !state.held || realRepo.isSample()) return
    NoticeCard("Sign in again", "The credential store changed. Your accounts run from memory until you sign in again.", modifier) {
        TextButton(onClick = onOpenSettings) { Text("Open Settings") }
    }
}

/** The last crash report, if one was filed: share it or dismiss it. */
@Composable
fun CrashCard(use24h: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    var report by remember { mutableStateOf(CrashStore.last(context)) }
    val text = report ?: return
    NoticeCard("The app stopped last time", text.lineSequence().first(), modifier) {
        TextButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(send, "Share crash report"))
        }) { Text("Share") }
        TextButton(onClick = { CrashStore.clear(context); report = null }) { Text("Dismiss") }
    }
}

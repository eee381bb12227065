/*
 * Builds the accounts part of Settings: a card per profile with its own sign-in flow, an add row
 * per provider, a remove dialog and a reorder sheet. A shared namesTick counter is the refresh
 * signal. The profile list and each label are remembered against it, so an add, rename, tag,
 * accent, headline change or finished sign-in bumps it to have them read again. Sign-in state
 * lives in AccountCard (awaitingCode, codeInput, authUrl and message); the sign-in helpers fill
 * it, and PasteCodeSheet completes it through repo.finishSignIn. An account added here is recorded
 * in added, so its card begins sign-in by itself and, if cancelled, is dropped again.
 */
package com.dalvenor.claudeusage

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.PlanNames
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageRepository
import com.dalvenor.claudeusage.notify.Surfaces
import com.dalvenor.claudeusage.ui.AddSheetTagControl
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.ReorderDragState
import com.dalvenor.claudeusage.ui.SampleAddRow
import com.dalvenor.claudeusage.ui.TagDialog
import com.dalvenor.claudeusage.work.Polling
import kotlinx.coroutines.launch

/**
 * The accounts section: a card per account, an add row per provider, the sample entry (when [onSample] is
 * given), the reorder sheet and the remove dialog.
 */
@Composable
internal fun AccountsSection(repo: UsageRepository, onSample: (() -> Unit)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cache = repo.cacheSettings()
    // Bumped on every change to the list or a name, so both are read again.
    val namesTick = remember { mutableIntStateOf(0) }
    // Non-null while the remove dialog is open for that profile. A card's menu sets it and the
    // dialog's buttons clear it.
    val removing = remember { mutableStateOf<Profile?>(null) }
    // The account just added: its card starts the sign-in by itself.
    val added = remember { mutableStateOf<String?>(null) }
    val reordering = remember { mutableStateOf(false) }
    // The profile list is read from the repository only when namesTick changes, not on every
    // recomposition.
    val profiles = remember(namesTick.intValue) { repo.profiles() }
    SectionCard {
        Text("Accounts", style = MaterialTheme.typography.titleSmall)
        // key(p.key) ties each card's remembered state (sign-in progress, menus, messages) to its
        // account, so adding, removing or reordering doesn't hand that state to a neighbour.
        profiles.forEach { p -> key(p.key) { AccountCard(repo, p, added.value == p.key, namesTick, removing) } }
        // Reordering is offered only with two or more accounts.
        if (profiles.size > 1) TextButton(onClick = { reordering.value = true }, content = reorderLabel)
        // addRowProviders is told only whether BuildConfig.ANTIGRAVITY_CLIENT_SECRET is non-empty,
        // and returns the providers that get an add row.
        GeminiSignIn.addRowProviders(BuildConfig.ANTIGRAVITY_CLIENT_SECRET.isNotEmpty()).forEach { provider ->
            val add: () -> Unit = { added.value = repo.registry().add(provider).key; namesTick.intValue++ }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(provider.displayName, Modifier.weight(1f))
                // Providers differ only in button style and label; each runs the same add.
                when (provider) {
                    Provider.CHATGPT -> TextButton(onClick = add, content = addChatGptAccountLabel)
                    Provider.ANTIGRAVITY -> OutlinedButton(onClick = add, content = addAccountOutlinedLabel)
                    else -> TextButton(onClick = add, content = addAccountLabel)
                }
            }
            if (provider == Provider.ANTIGRAVITY) Note(GeminiSignIn.ROW_SUBTITLE)
        }
        onSample?.let { SampleAddRow(it) }
    }
    // Confirm launches removeProfileAndRefresh with the removing state and namesTick; dismissing
    // or Cancel only clears removing.
    removing.value?.let { p ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text(cache.profileLabel(p)) },
            confirmButton = {
                TextButton(onClick = { scope.launch { removeProfileAndRefresh(repo, p, context, cache, removing, namesTick) } }, content = removeAccountLabel)
            },
            dismissButton = { TextButton(onClick = { removing.value = null }, content = cancelRemoveLabel) },
        )
    }
    // The sheet gets namesTick so a move there refreshes this list; its dismiss callback only
    // hides it.
    if (reordering.value) ReorderSheet(repo, namesTick) { reordering.value = false }
}

/** One account: accent dot, name and plan, the check button, the options menu and its sign-in. */
@Composable
private fun AccountCard(repo: UsageRepository, profile: Profile, autoStart: Boolean, namesTick: MutableIntState, removing: MutableState<Profile?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cache = repo.cacheSettings()
    // Set by the check helpers and by Continue in the paste sheet; while true the check button and
    // Continue are off.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val checkMessage = remember { mutableStateOf("") }
    // Bumped after a check or a finished sign-in, so hasToken asks the repository again.
    val stateVersion = remember { mutableIntStateOf(0) }
    val awaitingCode = remember { mutableStateOf(false) }
    val codeInput = remember { mutableStateOf<String?>(null) }
    val authUrl = remember { mutableStateOf<String?>(null) }
    val browser = remember { mutableStateOf<BrowserChoice?>(null) }
    val dialog = remember { mutableStateOf<String?>(null) }
    val menu = remember { mutableStateOf(false) }
    // label and hasToken are cached and recomputed only when their counters change, not on each
    // recomposition.
    val label = remember(namesTick.intValue) { cache.profileLabel(profile) }
    val hasToken = remember(stateVersion.intValue) { repo.hasCredentials(profile) }
    // Darkness is judged from the surface colour's luminance; under 0.5 counts as dark.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // Every page this card opens goes to the browser picked in BrowserPicker, or to the default
    // one while none is picked.
    val openWithPicker: (String) -> Unit = { openInBrowser(context, it, browser.value) }
    // Start again in the paste sheet calls this same sign-in, so a fresh attempt goes through
    // tokenCardBeginSignIn each time.
    val signIn: () -> Unit = { scope.launch { tokenCardBeginSignIn(repo, profile, openWithPicker, message, codeInput, awaitingCode, authUrl) } }
    // Keyed on autoStart, so it runs on first composition and again only when the flag changes;
    // the helper also gets hasToken and awaitingCode.
    LaunchedEffect(autoStart) { tokenCardAutoSignIn(autoStart, hasToken, awaitingCode, repo, profile, openWithPicker, message, codeInput, authUrl) }
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(Palette.color(Palette.accentName(cache, profile), dark), CircleShape))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(label)
            Note(listOfNotNull(profile.provider.displayName, repo.plan(profile)?.let { PlanNames.display(profile.provider, it, repo.tier(profile)) }).joinToString(" · "))
        }
        // The check button shows only with stored credentials and is off while busy. Both message
        // slots are cleared first so an old result doesn't stay on screen.
        if (hasToken) IconButton(enabled = !busy.value, onClick = {
            message.value = null; checkMessage.value = ""
            scope.launch {
                // The CLAUDE check reports through message. The other two report through
                // checkMessage and get a callback that bumps namesTick.
                when (profile.provider) {
                    Provider.CLAUDE -> tokenCardRefresh(repo, profile, busy, message, stateVersion)
                    Provider.CHATGPT -> refreshChatGptAccount(repo, profile, busy, checkMessage, { namesTick.intValue++ }, stateVersion)
                    Provider.ANTIGRAVITY -> refreshGeminiAccount(repo, profile, busy, checkMessage, { namesTick.intValue++ }, stateVersion)
                }
            }
        }, content = checkTokenIcon)
        Box {
            IconButton(onClick = { menu.value = true }, content = accountOptionsIcon)
            DropdownMenu(menu.value, { menu.value = false }) {
                // Each item only records a dialog name, which the when block below turns into its
                // dialog. Remove instead passes the profile to the section's remove dialog.
                listOf("details" to detailsLabel, "clear" to clearUsageHistoryLabel, "rename" to renameLabel, "tag" to tagLabel,
                    "accent" to accentColourLabel, "headline" to headlineLabel).forEach { (d, text) ->
                    DropdownMenuItem(text = text, onClick = { menu.value = false; dialog.value = d })
                }
                DropdownMenuItem(text = removeAccountMenuLabel, onClick = { menu.value = false; removing.value = profile })
            }
        }
    }
    (message.value ?: checkMessage.value.ifEmpty { null })?.let { if (!awaitingCode.value) Note(it) }
    // Sign-in buttons and the browser picker show only while the account has no credentials and no
    // code is awaited.
    if (!hasToken && !awaitingCode.value) {
        if (profile.provider == Provider.ANTIGRAVITY) {
            TextButton(onClick = signIn, content = signInGoogleLabel)
            Note(GeminiSignIn.NOT_SIGNED_IN_HELP)
        } else {
            TextButton(onClick = signIn, content = signInOnPhoneLabel)
        }
        BrowserPicker(browser)
    }
    // While a code is awaited, the sheet replaces the sign-in buttons. Cancelling closes it, and
    // an account added here is also abandoned; the trailing block runs on success.
    if (awaitingCode.value) {
        PasteCodeSheet(repo, profile, autoStart, busy, message, codeInput, authUrl, signIn, openWithPicker, onCancel = {
            awaitingCode.value = false
            // Only an account added here and never signed in is dropped again.
            if (autoStart) scope.launch { abandonAndPublish(repo, profile, context, namesTick) }
        }) {
            // Success shows the line, closes the sheet and bumps both counters so hasToken and the
            // label are read again. It then fetches the account, reschedules polling at the cached
            // interval and refreshes the surfaces, in that order.
            message.value = GeminiSignIn.successLine(label)
            awaitingCode.value = false
            stateVersion.intValue++
            namesTick.intValue++
            scope.launch {
                repo.refreshNow(profile, true)
                Polling.schedulePeriodic(context, cache.pollIntervalMinutes())
                Surfaces.refresh(context, cache)
            }
        }
    }
    // Each dialog closes by clearing dialog.value; a name the when doesn't list shows nothing.
    val close = { dialog.value = null }
    when (dialog.value) {
        "details" -> AlertDialog(
            onDismissRequest = close, title = { Text(label) },
            text = { Text(listOfNotNull(profile.provider.displayName, cache.email(profile), repo.plan(profile)).joinToString("\n")) },
            confirmButton = { TextButton(onClick = close, content = closeLabel) },
        )
        "clear" -> AlertDialog(
            onDismissRequest = close, title = clearUsageQuestion,
            confirmButton = { TextButton(onClick = { repo.history().clear(profile); close() }, content = clearHistoryLabel) },
            dismissButton = { TextButton(onClick = close, content = cancelClearLabel) },
        )
        "rename" -> {
            // The field starts from the label as it stood when the dialog opened, and Save stays
            // off while the name is blank.
            val name = remember { mutableStateOf(label) }
            AlertDialog(
                onDismissRequest = close, title = renameAccountTitle,
                text = { OutlinedTextField(name.value, { name.value = it }, label = nameFieldLabel, singleLine = true) },
                confirmButton = {
                    TextButton(onClick = { cache.setProfileLabel(profile, name.value); namesTick.intValue++; close() }, enabled = name.value.isNotBlank(), content = saveLabel)
                },
                dismissButton = { TextButton(onClick = close, content = cancelEditLabel) },
            )
        }
        "tag" -> TagDialog(label, cache.tag(profile), { cache.setTag(profile, it); namesTick.intValue++ }, close)
        "accent" -> AlertDialog(
            onDismissRequest = close,
            text = {
                Column {
                    // null stands for the app's own accent. A pick is saved at once and bumps
                    // namesTick; OK only closes the dialog.
                    ChoiceRows("Accent colour", listOf<Pair<String?, String>>(null to "The app's accent") + Palette.themes.map { it.name to it.name }, cache.accent(profile)) {
                        cache.setAccent(profile, it); namesTick.intValue++
                    }
                }
            },
            confirmButton = { TextButton(onClick = close, content = okLabel) },
        )
        "headline" -> AlertDialog(
            onDismissRequest = close,
            text = {
                Column {
                    // A headline pick is saved at once like the accent, but also calls
                    // Surfaces.refresh.
                    ChoiceRows("Headline", listOf(Headline.WEEKLY to "Weekly", Headline.FIVE_HOUR to "5-hour", Headline.AUTO to "Auto"), cache.headline(profile)) {
                        cache.setHeadline(profile, it); namesTick.intValue++; Surfaces.refresh(context, cache)
                    }
                }
            },
            confirmButton = { TextButton(onClick = close, content = closeDialogLabel) },
        )
    }
}

/**
 * The paste-code sheet: the code field, then Paste, Start again, Reopen page, Cancel and Continue; for an account
 * just [added], the "This account is" tag choice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PasteCodeSheet(
    repo: UsageRepository,
    profile: Profile,
    added: Boolean,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    codeInput: MutableState<String?>,
    authUrl: MutableState<String?>,
    signIn: () -> Unit,
    openWithPicker: (String) -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // A null input reads as an empty code.
    val code = codeInput.value.orEmpty()
    // ChatGPT's sheet has its own wording for the same steps.
    val gpt = profile.provider == Provider.CHATGPT
    // Swiping the sheet away runs the same onCancel as the Cancel button.
    ModalBottomSheet(onDismissRequest = onCancel) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
            Text(GeminiSignIn.PASTE_TITLE, style = MaterialTheme.typography.titleMedium)
            Text(GeminiSignIn.PASTE_BODY, style = MaterialTheme.typography.bodyMedium)
            // Typing clears the error. While a message is set, the field is marked as in error and
            // shows the message instead of the helper text.
            OutlinedTextField(
                code, { codeInput.value = it; message.value = null }, Modifier.fillMaxWidth().padding(vertical = 8.dp),
                label = if (gpt) pasteSignInCodeHint else pasteCodeHint, singleLine = true, isError = message.value != null,
                supportingText = { Text(message.value ?: GeminiSignIn.PASTE_HELPER) },
            )
            // The five actions go through SignInActionRowMeasurePolicy rather than a Row.
            Layout(
                content = {
                    TextButton(onClick = { clipboard.getText()?.let { codeInput.value = it.text; message.value = null } }, content = if (gpt) pasteSignInCodeButton else pasteLabel)
                    TextButton(onClick = signIn, content = startAgainLabel)
                    TextButton(onClick = { authUrl.value?.let(openWithPicker) }, content = if (gpt) reopenPageLabelSecond else reopenPageLabel)
                    TextButton(onClick = onCancel, content = if (gpt) cancelPasteLabel else cancelCodeLabel)
                    Button(
                        onClick = {
                            scope.launch {
                                // busy stays true for the whole finishSignIn call, which also
                                // disables the card's check button. A failure's message, or its
                                // toString when it has none, becomes the error shown under the
                                // field.
                                busy.value = true
                                repo.finishSignIn(profile, code).onSuccess { onDone() }.onFailure { message.value = it.message ?: it.toString() }
                                busy.value = false
                            }
                        },
                        enabled = GeminiSignIn.continueEnabled(code, busy.value, message.value != null),
                        content = if (gpt) finishSignInLabel else continueLabel,
                    )
                },
                measurePolicy = SignInActionRowMeasurePolicy,
            )
            // The tag choice appears only for an account added here; each pick is written to the
            // cache at once.
            if (added) {
                val tag = remember { mutableStateOf(repo.cacheSettings().tag(profile)) }
                AddSheetTagControl(tag.value) { tag.value = it; repo.cacheSettings().setTag(profile, it) }
            }
        }
    }
}

/** "Open with": the browsers that can open a web page; none picked means the default one. */
@Composable
private fun BrowserPicker(browser: MutableState<BrowserChoice?>) {
    val context = LocalContext.current
    // The browser list is built once for as long as the picker stays in composition: every
    // activity handling a view intent for an https URI becomes a choice with its label and
    // package.
    val choices = remember {
        val pm = context.packageManager
        pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://")), 0)
            .map { BrowserChoice(it.loadLabel(pm).toString(), it.activityInfo.packageName, null) }
    }
    // With fewer than two handlers there is nothing to choose, so the picker is hidden and pages
    // open in the default browser.
    if (choices.size < 2) return
    val open = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open.value = true }) {
            openWithLabel()
            // The button shows the picked browser's label, or Default browser while none is
            // picked.
            Text(" · " + (browser.value?.label ?: "Default browser"))
        }
        DropdownMenu(open.value, { open.value = false }) {
            choices.forEach { c -> DropdownMenuItem(text = { Text(c.label) }, onClick = { browser.value = c; open.value = false }) }
        }
    }
}

/** The reorder sheet: the accounts in list order, moved by arrows or by dragging. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReorderSheet(repo: UsageRepository, namesTick: MutableIntState, onDismiss: () -> Unit) {
    val cache = repo.cacheSettings()
    val dragState = remember { ReorderDragState() }
    // The row height is turned into pixels once per composition and passed to ReorderAccountsItem
    // with the drag state.
    val rowHeightPx = with(LocalDensity.current) { 64.dp.toPx() }
    // Reading namesTick inside derivedStateOf makes the list re-read the repository whenever a
    // move bumps the counter.
    val liveProfiles = remember { derivedStateOf { namesTick.intValue; repo.profiles() } }
    val profiles = liveProfiles.value
    // Labels are mapped once per composition, the callback bumps namesTick after a change, and the
    // derived state is passed too.
    val item = ReorderAccountsItem(
        profiles, profiles, repo, MaterialTheme.colorScheme.surface.luminance() < 0.5f,
        profiles.associateWith { cache.profileLabel(it) }, dragState, { namesTick.intValue++ }, rowHeightPx, liveProfiles,
    )
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // LayoutSheetDragLockout is built on the same dragState as the rows and attached as the
        // list's nested-scroll connection.
        LazyColumn(Modifier.nestedScroll(remember { LayoutSheetDragLockout(dragState) })) {
            // ItemKeyAt is typed Any? for the key, which the list never gets from it here.
            @Suppress("UNCHECKED_CAST")
            items(profiles.size, ItemKeyAt({ (it as Profile).key }, profiles) as (Int) -> Any, ItemContentTypeAt(NullContentType, profiles)) { item(this, it) }
        }
        // Done calls the same onDismiss as swiping the sheet away.
        TextButton(onClick = onDismiss, Modifier.align(Alignment.End).padding(end = 16.dp), content = doneLabel)
    }
}

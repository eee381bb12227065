/*
 * Holds the settings screen's fixed pieces of UI (button labels, dialog titles, menu item text,
 * field hints, one explanatory card and two icons) as top-level composable lambdas, so callers can
 * pass the same instance into a slot instead of building a new lambda each time they compose.
 * Values with a RowScope receiver can only run inside a row scope, such as Material 3 button
 * content; values with no receiver fit plain slots such as dialog titles, menu item text or text
 * field labels. None takes parameters or holds state, and the ones that use theme colours or
 * typography read MaterialTheme where they are invoked, so they follow the caller's surrounding
 * theme.
 */
package com.dalvenor.claudeusage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Its RowScope receiver means this can only be passed where a row scope is supplied, for example a
 * Material 3 button's content slot.
 */
internal val exitSampleLabel: @Composable RowScope.() -> Unit = {
    Text("Exit sample data")
}

internal val addAccountLabel: @Composable RowScope.() -> Unit = {
    Text("+ Add account")
}

internal val reorderLabel: @Composable RowScope.() -> Unit = {
    Text("Reorder")
}

/**
 * Shows the same text as addAccountLabel, but as a separate value, so changing the wording of one
 * does not change the other.
 */
internal val addAccountOutlinedLabel: @Composable RowScope.() -> Unit = {
    Text("+ Add account")
}

/**
 * Its ColumnScope receiver stacks the bodyLarge heading, a 2.dp gap and the bodySmall explanation
 * vertically inside the caller's column; the explanation is tinted onSurfaceVariant so it reads as
 * secondary text.
 */
internal val sectionCardContent: @Composable ColumnScope.() -> Unit = {
    Text("Off while the sample is open", style = androidx.compose.material3.MaterialTheme.typography.bodyLarge)
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(2.dp))
    Text(
        "The always-on notification, the status-bar icon, reset pings and " +
            "widgets show real accounts only. Exit the sample to set them up.",
        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
}

/**
 * Passes the same heading, gap and explanation to SectionCard as a trailing lambda and takes no
 * receiver itself, so it can go into any plain slot; its wording matches sectionCardContent
 * exactly, so an edit to one has to be repeated in the other to keep them the same.
 */
internal val sectionCardSample: @Composable () -> Unit = {
    SectionCard {
        Text("Off while the sample is open", style = androidx.compose.material3.MaterialTheme.typography.bodyLarge)
        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(2.dp))
        Text(
            "The always-on notification, the status-bar icon, reset pings and " +
                "widgets show real accounts only. Exit the sample to set them up.",
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * noneLabel and firstLabel take no receiver, so they fit plain slots such as menu items or option
 * labels rather than button content.
 */
internal val noneLabel: @Composable () -> Unit = {
    Text("None")
}

internal val firstLabel: @Composable () -> Unit = {
    Text("First")
}

internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
}

internal val cancelEditLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val renameAccountTitle: @Composable () -> Unit = {
    Text("Rename account")
}

internal val nameFieldLabel: @Composable () -> Unit = {
    Text("Name")
}

/**
 * The error colour marks this as a destructive action, and it is resolved from whatever
 * MaterialTheme surrounds the button.
 */
internal val clearHistoryLabel: @Composable RowScope.() -> Unit = {
    Text("Clear history", color = androidx.compose.material3.MaterialTheme.colorScheme.error)
}

internal val cancelClearLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val clearUsageQuestion: @Composable () -> Unit = {
    Text("Clear usage history?")
}

/**
 * Uses the same error colour as removeAccountMenuLabel, but this value needs a row scope and the
 * menu one does not.
 */
internal val removeAccountLabel: @Composable RowScope.() -> Unit = {
    Text("Remove account", color = androidx.compose.material3.MaterialTheme.colorScheme.error)
}

internal val cancelRemoveLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
}

/**
 * At 18.dp and tinted onSurfaceVariant the icon stays small and low in contrast; its
 * contentDescription is what accessibility services announce, because the icon shows no text.
 */
internal val accountOptionsIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Filled.MoreVert,
        contentDescription = "Account options",
        modifier = androidx.compose.ui.Modifier.size(18.dp),
        tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val detailsLabel: @Composable () -> Unit = {
    Text("Details…")
}

internal val clearUsageHistoryLabel: @Composable () -> Unit = {
    Text("Clear usage history…")
}

internal val renameLabel: @Composable () -> Unit = {
    Text("Rename…")
}

internal val tagLabel: @Composable () -> Unit = {
    Text("Tag…")
}

internal val accentColourLabel: @Composable () -> Unit = {
    Text("Accent colour…")
}

internal val headlineLabel: @Composable () -> Unit = {
    Text("Headline…")
}

internal val removeAccountMenuLabel: @Composable () -> Unit = {
    Text("Remove account", color = androidx.compose.material3.MaterialTheme.colorScheme.error)
}

internal val signInOnPhoneLabel: @Composable RowScope.() -> Unit = {
    Text("Sign in on this phone")
}

/**
 * Built like accountOptionsIcon (18.dp, onSurfaceVariant tint) but with the Refresh glyph, and its
 * own contentDescription for screen readers.
 */
internal val checkTokenIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Filled.Refresh,
        contentDescription = "Check token now",
        modifier = androidx.compose.ui.Modifier.size(18.dp),
        tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val openWithLabel: @Composable () -> Unit = {
    Text("Open with")
}

/**
 * Composes nothing, so it can fill a slot that requires a composable when nothing should be shown
 * there.
 */
internal val emptyLambda: @Composable () -> Unit = { }

internal val cancelSignInLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val signInWithCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Sign in with a code")
}

internal val pasteCodeHint: @Composable () -> Unit = {
    Text("Paste the code from the sign-in page")
}

internal val pasteLabel: @Composable RowScope.() -> Unit = {
    Text("Paste")
}

internal val continueLabel: @Composable RowScope.() -> Unit = {
    Text("Continue")
}

internal val startAgainLabel: @Composable RowScope.() -> Unit = {
    Text("Start again")
}

internal val reopenPageLabel: @Composable RowScope.() -> Unit = {
    Text("Reopen page")
}

internal val cancelCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val signInGoogleLabel: @Composable RowScope.() -> Unit = {
    Text("Sign in with Google")
}

internal val openInBrowserLabel: @Composable RowScope.() -> Unit = {
    Text("Open in browser")
}

internal val copyCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Copy code")
}

internal val openChatGptSecurityLabel: @Composable RowScope.() -> Unit = {
    Text("Open ChatGPT security settings")
}

internal val pasteSignInCodeHint: @Composable () -> Unit = {
    Text("Paste the sign-in code")
}

internal val pasteSignInCodeButton: @Composable RowScope.() -> Unit = {
    Text("Paste")
}

internal val finishSignInLabel: @Composable RowScope.() -> Unit = {
    Text("Finish sign-in")
}

/**
 * Same text as reopenPageLabel, kept as its own value so each place that uses it can be reworded
 * on its own.
 */
internal val reopenPageLabelSecond: @Composable RowScope.() -> Unit = {
    Text("Reopen page")
}

internal val cancelPasteLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
}

internal val closeDialogLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
}

internal val shareFeedbackLabel: @Composable RowScope.() -> Unit = {
    Text("Share feedback")
}

internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
    Text("Privacy policy")
}

internal val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val facesGalleryLabel: @Composable RowScope.() -> Unit = {
    Text("Faces gallery")
}

internal val addChatGptAccountLabel: @Composable RowScope.() -> Unit = {
    Text("+ Add ChatGPT account")
}

internal val pathLabel: @Composable () -> Unit = {
    Text("Path")
}

internal val reloadLabel: @Composable RowScope.() -> Unit = {
    Text("Reload")
}

internal val shareLabel: @Composable RowScope.() -> Unit = {
    Text("Share")
}

/**
 * Plain text in the default colour, unlike clearHistoryLabel, which uses the theme's error colour.
 */
internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text("Clear")
}

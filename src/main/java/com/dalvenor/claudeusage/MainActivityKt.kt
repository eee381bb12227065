package com.dalvenor.claudeusage

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.UsageRepository

private const val ALL_KEY = "__all__"

// Picks the repository and profile, asks for the notification permission
// and passes the state on to AppBody.
@Composable
fun App(startProfile: Profile, explicitProfile: Boolean) {
    val ctx = LocalContext.current
    // Remembered so recompositions reuse one repository.
    val realRepo = remember { UsageRepository(ctx, true) }

    // Ask for the notification permission on Android 13+ when it isn't granted.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { /* result ignored */ }
    // Keyed on Unit, so the permission check runs once when App enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS only exists from API 33; on older versions no request is made.
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    // Sample mode: when active, the UI reads the sample repository instead of the real one.
    val sampleActive by SampleMode.active.collectAsState()
    val sampleRepo = if (sampleActive) SampleMode.repo() else null
    var selected by remember { mutableStateOf<String?>(null) } // null=default · key=one · ALL_KEY=all
    val repo = sampleRepo ?: realRepo
    // Which profile is shown: sample shows its first profile; otherwise the selected one,
    // falling back to startProfile.
    val startKey = selected

    val shown = when {
        sampleRepo != null -> sampleRepo.registry().first()          // the first sample profile
        // ALL_KEY marks "all profiles" rather than a profile key, so it is never resolved and
        // falls through to startProfile like null.
        startKey != null && startKey != ALL_KEY -> realRepo.registry().resolve(startKey)
        else -> startProfile
    }

    // Key the body on sample state so it resets cleanly when entering/leaving sample mode.
    key(sampleRepo != null) {
        // Leaving sample mode sets selected to the value SampleMode.exit() returns, which picks
        // the shown profile afterwards.
        AppBody(
            repo = repo, realRepo = realRepo, shown = shown, explicitProfile = explicitProfile,
            sampleActive = sampleRepo != null,
            startKey = startKey,
            onEnterSample = { SampleMode.enter(ctx, it) },
            onExitSample = { selected = SampleMode.exit() },
        )
    }
}

package com.dalvenor.claudeusage

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/**
 * Abandons [profile]; only when that succeeds are the name tick bumped and the shortcuts republished.
 */
suspend fun abandonAndPublish(repo: UsageRepository, profile: Profile, context: Context, namesTick: MutableIntState) {
    // When abandonProfile returns false, the tick and the published shortcuts stay as they were.
    if (repo.abandonProfile(profile)) {
        namesTick.intValue++
        Shortcuts.publish(context)
    }
}

package com.dalvenor.claudeusage

import androidx.compose.runtime.State

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/**
 * Moves the row to currentIndex + offset (clamped). Resolves the current
 * index by key against the current order.
 * Returns whether a move happened.
 */
internal fun moveToOffset(
    repo: UsageRepository,
    profile: Profile,
    onMoved: () -> Unit,
    liveProfiles: State<List<Profile>>,
): (Int) -> Boolean =
    { offset ->
        val current = liveProfiles.value.indexOfFirst { it.key == profile.key }
        var moved = false
        if (current >= 0) {
            // E.g. current 1, offset 5, four profiles: target is 3. A negative result clamps to 0.
            val target = (offset + current).coerceIn(0, liveProfiles.value.lastIndex)
            // A clamped target equal to the current index skips the move and onMoved.
            if (target != current) {
                repo.registry().move(profile.key, target)
                onMoved()
                moved = true
            }
        }
        moved
    }

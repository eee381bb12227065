package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/** Move [index]'s profile up one slot in the registry order. */
internal fun moveUpAction(
    repo: UsageRepository,
    profile: Profile,
    index: Int,
    onMoved: () -> Unit,
): () -> Unit = {
    repo.registry().move(profile.key, index - 1)
    onMoved()
}

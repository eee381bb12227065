package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/** Move [index]'s profile down one slot in the registry order. */
internal fun moveDownAction(
    repo: UsageRepository,
    profile: Profile,
    index: Int,
    onMoved: () -> Unit,
): () -> Unit = {
    repo.registry().move(profile.key, index + 1)
    onMoved()
}

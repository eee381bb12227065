package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.data.UsageRepository

/**
 * Settles the provisional usage held by [realRepo].
 */
suspend fun appBodySettleProvisional(realRepo: UsageRepository) {
    // Only delegates; what settling means is decided by the repository.
    realRepo.settleProvisional()
}

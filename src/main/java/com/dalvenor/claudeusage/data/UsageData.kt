package com.dalvenor.claudeusage.data

import java.time.Instant

/** One parsed usage reading: the 5-hour session, the weekly window, per-model caps and spend. */
data class UsageData(
    val session: UsageWindow?,
    val weekly: UsageWindow?,
    val modelCaps: List<ModelCap> = emptyList(),
    val credits: SpendCredits? = null,
)

/** A limit window: percent used (may pass 100) and when it resets; [lengthMs] when the provider says. */
data class UsageWindow(
    val percent: Double?,
    val resetsAt: Instant?,
    val lengthMs: Long? = null,
)

/** A per-model weekly cap. */
data class ModelCap(val modelName: String, val window: UsageWindow)

package com.dalvenor.claudeusage.widgets

import com.dalvenor.claudeusage.ui.UsageEndMark
import java.time.ZoneId

/** Everything a face needs. */
data class FaceInput(
    val face: Face,
    val accountKey: String?,
    val window: FaceWindow,
    val background: FaceBackground,
    val dark: Boolean,
    /** The full account roster. */
    val accounts: List<AccountInput>,
    val usageLeft: Boolean,
    val showOverPace: Boolean,
    /** The rotation marker shows. */
    val synthetic: Boolean,
    /** The selection resolves to no usable account. */
    val unavailable: Boolean,
    val nowMs: Long,
    val zone: ZoneId = ZoneId.systemDefault(),
    /** "Show usage vs. pace": the card bars become dual-fill charts. */
    val usageVsPace: Boolean = false,
    /** Where the right-side usage read ends. */
    val usageEndMark: UsageEndMark = UsageEndMark.DEFAULT
)

package com.dalvenor.claudeusage.widgets

import com.dalvenor.claudeusage.ui.UsageEndMark
import java.time.ZoneId

/** What a face needs to draw: the cells or a notice, plus the card
 *  styling of the chosen background and dark variant. */
data class FaceState(
    val face: Face,
    val background: FaceBackground,
    val dark: Boolean,
    val showOverPace: Boolean,
    val synthetic: Boolean,
    /** Non-null → the card shows this notice instead of cells. */
    val message: FaceMessage?,
    val cells: List<Cell>,
    val overflow: Int,
    /** "As of …" footer line, or null. */
    val asOf: String?,
    /** Behaviour-driven states. */
    val states: Set<StateId>,
    /** The card's ARGB colour. */
    val cardArgb: Int,
    /** The wash ARGB colour. */
    val washArgb: Int,
    val nowMs: Long,
    val zone: ZoneId,
    /** Where the right-side usage read ends. */
    val endMark: UsageEndMark = UsageEndMark.DEFAULT
)

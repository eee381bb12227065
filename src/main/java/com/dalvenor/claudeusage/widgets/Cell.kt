package com.dalvenor.claudeusage.widgets

import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.ui.PaceText
import java.time.Instant

/**
 * One subscription tile, as the face renders it.
 *
 * pct/elapsed are null when the cell carries no numbers.
 */
data class Cell(
    val key: String,
    val name: String,
    val provider: Provider,
    val accentArgb: Int,
    val cardArgb: Int,
    val states: Set<StateId>,
    val window: FaceWindow,
    val hasBothWindows: Boolean,
    val pct: Double?,
    val elapsed: Double?,
    val figure: String,
    val fillArgb: Int,
    val resetsAt: Instant?,
    val sub: String?,
    val shortReset: String?,
    val countForm: CountForm,
    val estimate: String?,
    val vsPace: Boolean = false,
    val weekGated: Boolean = false,
    val vsTone: PaceText.VsTone = PaceText.VsTone.USAGE,
    val companion: Cell? = null,
    /** Figure as the full canvas text renders it; defaults to [figure]. */
    val textFigure: String = figure,
    /** Pace suffix lines per canvas mode; empty by default. */
    val paceForms: List<PaceText.PaceLine> = emptyList(),
) {
    /** Dimmed rendering: state S7 or S8, or gated by the week. */
    val dim: Boolean get() = states.contains(StateId.S7) || states.contains(StateId.S8) || weekGated
    /** Like [dim] but without the week gate: only the S7/S8 states dim the gauge. */
    val gaugeDim: Boolean get() = states.contains(StateId.S7) || states.contains(StateId.S8)
    /** The cell that gets the weekly bar: the companion if it is weekly, else this cell when weekly and not free. */
    val weeklyBar: Cell?
        get() = companion?.takeIf { it.window == FaceWindow.WEEKLY } ?: this.takeIf { window == FaceWindow.WEEKLY && !free }
    /**
     * S7 also sets dim and gaugeDim, so a cell showing the broken dot always renders dimmed.
     */
    val brokenDot: Boolean get() = states.contains(StateId.S7)
    val unassigned: Boolean get() = states.contains(StateId.S10)
    val left: Boolean get() = states.contains(StateId.S11)
    /**
     * S3 does not dim the cell, since dim checks only S7, S8 and the week gate.
     */
    val full: Boolean get() = states.contains(StateId.S3)
    /**
     * A free cell is kept out of weeklyBar, so a free weekly cell with no weekly companion gets no
     * bar.
     */
    val free: Boolean get() = states.contains(StateId.S12)
    /**
     * Unlike weeklyBar, this holds for every weekly cell, free ones included.
     */
    val weeklyTagged: Boolean get() = window == FaceWindow.WEEKLY
}

package com.dalvenor.claudeusage.share

import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.widgets.Cell
import java.time.ZoneId

// Apart from ShareCard.kt only while widgets.Cell waits on FaceWindow; fold it into ShareCard then.
/** The pace words and reset of a weekly [cell]: the short caption, its tone, and the reset clock. */
fun ShareCard.rowOf(cell: Cell, usageLeft: Boolean, nowMs: Long): ShareCard.RowModel {
    val mode = if (usageLeft) PaceText.Mode.LEFT else PaceText.Mode.USED
    val pace = PaceText.captionForms(mode, cell.pct, cell.elapsed).lastOrNull()
    return ShareCard.RowModel(
        pace = pace,
        paceTone = pace?.let { PaceText.toneOf(Pace.vsPace(cell.pct, cell.elapsed)) },
        reset = cell.resetsAt?.let { "resets " + Fmt.widgetClock(it, nowMs, ZoneId.systemDefault()) },
    )
}

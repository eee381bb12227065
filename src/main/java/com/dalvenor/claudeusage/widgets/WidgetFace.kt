/*
 * Renders a FaceState into RemoteViews. A notice uses a plain message layout. Otherwise the face's
 * own layout is filled from the state's first cell, or from up to four cells for the strip. Views
 * with no value are hidden instead of left blank. Dimmed cells get half-alpha ink, and the ring
 * image is drawn as a bitmap by RingRenderer.
 */
package com.dalvenor.claudeusage.widgets

import android.content.Context
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.dalvenor.claudeusage.R
import com.dalvenor.claudeusage.ui.RingRenderer

/** Draws a [FaceState] into its face's layout, for a home-screen widget or a gallery tile. */
object WidgetFace {
    /**
     * These are the text colours on a dark or light card.
     */
    private const val INK_DARK = 0xFFEDE8E4.toInt()
    private const val INK_LIGHT = 0xFF26211E.toInt()
    /**
     * This is the base size of the pace line in sp.
     */
    private const val PACE_SP = 11f
    /**
     * These are the ring sizes in dp for short and tall buckets.
     */
    private const val RING_DP = 56f
    private const val RING_TALL_DP = 96f
    /** The ring's stroke as a share of its size. */
    private const val STROKE = 0.1f

    /**
     * These are the strip's four slots, one per cell that FaceStates builds at most.
     */
    private val CELL = intArrayOf(R.id.strip_cell0, R.id.strip_cell1, R.id.strip_cell2, R.id.strip_cell3)
    private val LABEL = intArrayOf(R.id.strip_label0, R.id.strip_label1, R.id.strip_label2, R.id.strip_label3)
    private val FIG = intArrayOf(R.id.strip_fig0, R.id.strip_fig1, R.id.strip_fig2, R.id.strip_fig3)
    private val RESET = intArrayOf(R.id.strip_reset0, R.id.strip_reset1, R.id.strip_reset2, R.id.strip_reset3)

    /**
     * Only the notice layout skips the face views.
     */
    fun render(context: Context, face: Face, bucket: Bucket, state: FaceState): RemoteViews {
        val ink = if (state.dark) INK_DARK else INK_LIGHT
        val message = state.message
        // A notice shows only the card and its words.
        if (message != null) return RemoteViews(context.packageName, R.layout.widget_initial).apply {
            card(state.cardArgb)
            setTextViewText(R.id.w_msg, words(message))
            setTextColor(R.id.w_msg, ink)
        }
        // Each face has its own layout, and the ids used below belong to that layout.
        val v = RemoteViews(context.packageName, when (face) {
            Face.RING -> R.layout.widget_ring
            Face.NUMBER -> R.layout.widget_number
            Face.COUNTDOWN -> R.layout.widget_countdown
            Face.STRIP -> R.layout.widget_strip
        })
        v.card(state.cardArgb)
        // The "As of" line is hidden when asOf is null.
        v.text(R.id.w_fresh, state.asOf, ink)
        v.shown(R.id.w_synth_dot, state.synthetic)
        val fontScale = context.resources.configuration.fontScale
        // Without a notice there is at least one cell, so first() finds one.
        val cell = state.cells.first()
        val tall = bucket.tall
        when (face) {
            Face.RING -> {
                v.text(R.id.ring_label, cell.name.takeIf { tall }, ink(ink, cell))
                // The ring is 56 or 96 dp in px, with a stroke of 10% of that. At density 3 a tall
                // ring is 288 px with a 28.8 px stroke.
                val px = (context.resources.displayMetrics.density * if (tall) RING_TALL_DP else RING_DP).toInt()
                // A dimmed gauge uses ink instead of the fill colour. ground lets the ring paint
                // over the card colour.
                v.setImageViewBitmap(R.id.ring_img, RingRenderer.draw(context, px, px * STROKE, cell.pct, cell.elapsed,
                    if (cell.gaugeDim) ink(ink, cell) else cell.fillArgb, state.dark, state.showOverPace, cell.full,
                    RingRenderer.PaceMark.TICK, ground = state.cardArgb))
                v.text(R.id.ring_fig, cell.textFigure, fig(ink, cell))
                v.setTextViewTextSize(R.id.ring_fig, TypedValue.COMPLEX_UNIT_SP, if (tall) 28f else 18f)
                v.text(R.id.ring_reset, cell.shortReset.takeIf { tall }, ink(ink, cell))
                // The weekly bar shows only in tall buckets, and only when a weekly percent
                // exists.
                v.bar(R.id.ring_wk_bar, cell.weeklyBar?.pct?.takeIf { tall })
            }
            Face.NUMBER -> {
                v.text(R.id.num_label, cell.name, ink(ink, cell))
                v.text(R.id.num_main, cell.textFigure, fig(ink, cell))
                v.setTextViewTextSize(R.id.num_main, TypedValue.COMPLEX_UNIT_SP, if (tall) 26f else 22f)
                v.pace(R.id.num_sub, cell, bucket.innerWidthDp, fontScale, ink(ink, cell))
            }
            Face.COUNTDOWN -> {
                v.text(R.id.cd_label, cell.name, ink(ink, cell))
                v.text(R.id.cd_fig, cell.textFigure, fig(ink, cell))
                // The chronometer is shown only for the live form.
                val live = cell.countForm == CountForm.LIVE
                v.shown(R.id.cd_chrono, live)
                if (live) {
                    // The base is moved ahead by the time left to the reset, so a reset 90 min
                    // away counts down from 1:30:00.
                    val base = SystemClock.elapsedRealtime() + (cell.resetsAt!!.toEpochMilli() - state.nowMs)
                    v.setChronometer(R.id.cd_chrono, base, null, true)
                    v.setChronometerCountDown(R.id.cd_chrono, true)
                    v.setTextColor(R.id.cd_chrono, ink(ink, cell))
                }
                // An absolute reset and a passed reset get words, and the live form relies on the
                // chronometer.
                v.text(R.id.cd_abs, when (cell.countForm) {
                    CountForm.ABSOLUTE -> "resets ${cell.shortReset}"
                    CountForm.RESET_PASSED -> "Reset"
                    else -> null
                }, ink(ink, cell))
                v.bar(R.id.cd_bar, cell.pct?.takeIf { tall })
                // If an estimate exists, or the bucket is short, this slot shows the estimate in
                // tall buckets and is hidden otherwise. Only a tall bucket without an estimate
                // shows the pace line.
                if (cell.estimate != null || !tall) v.text(R.id.cd_est, cell.estimate?.takeIf { tall }, ink(ink, cell))
                else v.pace(R.id.cd_est, cell, bucket.innerWidthDp, fontScale, ink(ink, cell))
            }
            Face.STRIP -> {
                // Slots without a cell are hidden.
                for (i in CELL.indices) {
                    val c = state.cells.getOrNull(i)
                    v.shown(CELL[i], c != null)
                    if (c == null) continue
                    v.text(LABEL[i], c.name, ink(ink, c))
                    v.text(FIG[i], c.textFigure, fig(ink, c))
                    v.text(RESET[i], c.shortReset?.takeIf { tall }, ink(ink, c))
                }
                // The overflow appears as "+N" only when some accounts did not fit.
                v.text(R.id.strip_plus, "+${state.overflow}".takeIf { state.overflow > 0 }, ink)
            }
        }
        return v
    }

    /** The notice a face shows instead of its cells. */
    fun words(message: FaceMessage): String = when (message) {
        // These are the fixed notice texts, one for each FaceMessage.
        FaceMessage.REMOVED -> "Account removed"
        FaceMessage.SIGN_IN -> "Sign in to see usage"
        FaceMessage.FREE -> "No usage limits on this plan"
        FaceMessage.UNAVAILABLE -> "Usage unavailable"
    }

    /** Text in half ink for a dimmed cell. */
    private fun ink(ink: Int, cell: Cell) = if (cell.dim) ink and 0xFFFFFF or 0x80000000.toInt() else ink

    /**
     * The figure takes the usage fill colour unless the cell is dimmed or has no percent.
     */
    private fun fig(ink: Int, cell: Cell) = if (cell.dim || cell.pct == null) ink(ink, cell) else cell.fillArgb

    /**
     * The background image is tinted with the opaque colour. The colour's alpha byte goes to
     * setImageAlpha, so a transparent card (0) gives alpha 0.
     */
    private fun RemoteViews.card(argb: Int) {
        setInt(R.id.w_bg, "setColorFilter", argb or 0xFF000000.toInt())
        setInt(R.id.w_bg, "setImageAlpha", argb ushr 24)
    }

    private fun RemoteViews.shown(id: Int, on: Boolean) = setViewVisibility(id, if (on) View.VISIBLE else View.GONE)

    /** Sets [text] in [color], or hides the view when it is null. */
    private fun RemoteViews.text(id: Int, text: String?, color: Int) {
        // A null text hides the view and leaves its text and colour unchanged.
        shown(id, text != null)
        if (text == null) return
        setTextViewText(id, text)
        setTextColor(id, color)
    }

    private fun RemoteViews.bar(id: Int, pct: Double?) {
        shown(id, pct != null)
        // The progress max is 100. The value is truncated and clamped, so 104.6 shows as 100.
        if (pct != null) setProgressBar(id, 100, pct.toInt().coerceIn(0, 100), false)
    }

    /** The pace line form that fits [widthDp], at the size [PaceLineFit] picks; else the caption. */
    private fun RemoteViews.pace(id: Int, cell: Cell, widthDp: Float, fontScale: Float, color: Int) {
        // If no pace form fits, the caption is shown at the base size.
        val pick = PaceLineFit.pick(cell.paceForms, widthDp, false, PACE_SP, fontScale)
        text(id, pick?.choice?.line?.text ?: cell.sub, color)
        setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, pick?.choice?.sp ?: PACE_SP)
    }
}

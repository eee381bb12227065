/*
 * Turns one account's usage into a PNG share image and hands it to the system share sheet. model
 * picks the leading window, filters the history to that window, and resolves the figure, pace
 * words and forecast into a Model, all against a single clock reading. render needs that Model,
 * turns each dp value into pixels through SCALE, and paints the rows top to bottom on one growing
 * y. It returns null when there is no percent. Files then saves the bitmap under files/share and
 * wraps its content URI in a chooser intent; clear removes earlier images.
 */
package com.dalvenor.claudeusage.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.HeadlineRule
import com.dalvenor.claudeusage.data.HeadlineSurface
import com.dalvenor.claudeusage.data.HistoryStore
import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.data.Projection
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.WindowKind
import com.dalvenor.claudeusage.ui.AppPace
import com.dalvenor.claudeusage.ui.BarRenderer
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.Grammar
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.Rooms
import com.dalvenor.claudeusage.ui.evenPacePercent
import com.dalvenor.claudeusage.ui.providerMarkRes
import com.dalvenor.claudeusage.widgets.AccountInput
import com.dalvenor.claudeusage.widgets.Cell
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** One account's share image: its leading window's figure, pace words, bar and chart. */
object ShareCard {
    /**
     * At 3 px per dp, the 360 dp card is 1080 px wide.
     */
    private const val SCALE = 3f          // px per dp of the image
    private const val WIDTH_DP = 360f
    private const val PAD = 20f
    private const val CHART_H = 160f
    /**
     * The length used for a window that has no lengthMs: 5 h is 18,000,000 ms.
     */
    private const val SESSION_MS = 5L * 60 * 60 * 1000
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000

    /** Everything the card draws, already resolved. Built by [model]. */
    data class Model(
        val title: String,
        val provider: Provider,
        val accentArgb: Int,
        val windowName: String,
        val figure: String,
        val pct: Double?,
        val elapsed: Double?,
        val pace: String?,
        val samples: List<Pair<Long, Double>>,
        val windowStartMs: Long,
        val windowEndMs: Long,
        val projectedEnd: Pair<Long, Double>?,
        val asOf: String?,
        val dark: Boolean,
        val showOverPace: Boolean,
        val synthetic: Boolean,
        val nowMs: Long,
    )

    /** A summary row's pace words (tinted by [paceTone]) and reset clock, from its weekly cell. */
    data class RowModel(val pace: String?, val paceTone: PaceText.VsTone?, val reset: String?)

    /** The window that leads by [headline] (and the session [binding]), with its history and pace. */
    fun model(
        account: AccountInput, points: List<HistoryStore.Point>, dark: Boolean, usageLeft: Boolean,
        showOverPace: Boolean, synthetic: Boolean, headline: Headline, binding: Boolean,
    ): Model {
        /**
         * This single reading serves the fallback end, the elapsed percent, the sample cutoff, the
         * forecast and the chart's now, so they all agree.
         */
        val nowMs = System.currentTimeMillis()
        val data = account.data
        val lead = HeadlineRule.lead(headline, HeadlineSurface.NOTIFICATION, data?.session != null, binding)
        val session = lead == WindowKind.SESSION
        val window = if (session) data?.session else data?.weekly
        val length = window?.lengthMs ?: if (session) SESSION_MS else WEEK_MS
        /**
         * Without a known reset the window ends now, which makes it the last full length up to the
         * present. elapsed stays null in that case because it depends on resetsAt.
         */
        val end = window?.resetsAt?.toEpochMilli() ?: nowMs
        /**
         * For example, a 5 h session resetting at 15:00 starts at 10:00.
         */
        val start = end - length
        val pct = window?.percent
        /**
         * With a window from 10:00 to 15:00 and now at 12:30, elapsed is 50.0.
         */
        val elapsed = window?.resetsAt?.let { evenPacePercent(nowMs, start, end) }
        /**
         * Keeps points from the window start to now, both ends included, and drops points whose
         * chosen window has no percent.
         */
        val samples = points.filter { it.atMs in start..nowMs }
            .mapNotNull { p -> (if (session) p.sessionPct else p.weeklyPct)?.let { p.atMs to it } }
        val mode = if (usageLeft) PaceText.Mode.LEFT else PaceText.Mode.USED
        /**
         * If there is no caption but a reset is known, the pace line becomes "Out until …" for a
         * spent window and "Resets in …" otherwise. projectedEnd pairs the window end with the
         * forecast percent at reset, and it is null when pct or the forecast is null.
         */
        return Model(
            title = account.label,
            provider = account.provider,
            accentArgb = account.accentArgb,
            windowName = if (session) "5-hour" else "Weekly",
            figure = AppPace.figure(pct, elapsed, mode).first,
            pct = pct,
            elapsed = elapsed,
            pace = PaceText.caption(mode, pct, elapsed)
                ?: window?.resetsAt?.let { if (Pace.isSpent(pct)) "Out until ${Fmt.dayTime(it, false)}" else "Resets ${Fmt.relIn(it)}" },
            samples = samples,
            windowStartMs = start,
            windowEndMs = end,
            projectedEnd = pct?.let { Projection.forecast(samples, end, it, length, nowMs) }?.let { end to it.pctAtReset },
            asOf = asOf(account.fetchedAt, ZoneId.systemDefault()),
            dark = dark,
            showOverPace = showOverPace,
            synthetic = synthetic,
            nowMs = nowMs,
        )
    }

    /** The "As of …" line for the oldest fetch time; null when never fetched. */
    fun asOf(oldestFetchedAtMs: Long, zone: ZoneId): String? {
        // Zero or a negative time counts as never fetched.
        if (oldestFetchedAtMs <= 0) return null
        val at = Instant.ofEpochMilli(oldestFetchedAtMs)
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(zone).format(at)
        // Both parts follow the default locale, for example "As of 2:05 PM, 3 Mar".
        return "As of $time, " + DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()).withZone(zone).format(at)
    }

    /** The pace words and reset of a weekly [cell]: the short caption, its tone, and the reset clock. */
    fun rowOf(cell: Cell, usageLeft: Boolean, nowMs: Long): RowModel {
        val mode = if (usageLeft) PaceText.Mode.LEFT else PaceText.Mode.USED
        // Takes the last caption form, or null when there are none. A tone is set only when there
        // is a caption.
        val pace = PaceText.captionForms(mode, cell.pct, cell.elapsed).lastOrNull()
        return RowModel(
            pace = pace,
            paceTone = pace?.let { PaceText.toneOf(Pace.vsPace(cell.pct, cell.elapsed)) },
            reset = cell.resetsAt?.let { "resets " + Fmt.widgetClock(it, nowMs, ZoneId.systemDefault()) },
        )
    }

    /** Draws the card; null when the leading window has no reading to share. */
    fun render(context: Context, model: Model): Bitmap? {
        // Callers must handle the null bitmap returned when there is no percent to draw.
        if (model.pct == null) return null
        val m = model
        fun Float.px() = this * SCALE
        val room = Rooms.forProvider(m.provider)
        // The card colour also goes to the chart as its ground.
        val card = Color(if (m.dark) room.cardDark else room.cardLight).toArgb()
        val ink = Grammar.ink(m.dark)
        val accent = Color(m.accentArgb)
        val inner = (WIDTH_DP - PAD * 2).px()
        val barH = 8f.px()
        // The rows sum to 346 dp, which is 1038 px. Each term matches one y advance below, so a
        // change here needs the same change there.
        val height = (PAD + 28f + 52f + 18f + 24f + CHART_H + 24f + PAD).px()
        val bmp = Bitmap.createBitmap(WIDTH_DP.px().toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(card)
        val text = Paint(Paint.ANTI_ALIAS_FLAG)
        // font changes the one shared Paint, so each drawText and measureText uses whichever font
        // call came last.
        fun font(sizeDp: Float, bold: Boolean, color: Color) = text.apply {
            textSize = sizeDp.px(); typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            this.color = color.toArgb()
        }
        // The inner width is 320 dp, which puts left at 60 px and right at 1020 px.
        val left = PAD.px(); val right = left + inner
        var y = PAD.px()
        // Header: provider mark, account name, and the window on the right.
        ContextCompat.getDrawable(context, providerMarkRes(m.provider))?.let {
            // The mark is an 18 dp square, and the title starts at 26 dp, leaving an 8 dp gap.
            it.setBounds(left.toInt(), y.toInt(), (left + 18f.px()).toInt(), (y + 18f.px()).toInt()); it.draw(c)
        }
        font(15f, true, ink)
        c.drawText(m.title, left + 26f.px(), y + 15f.px(), text)
        font(12f, false, ink.copy(alpha = 0.7f))
        // Right-aligned by measuring with the 12 dp paint that was just set.
        c.drawText(m.windowName, right - text.measureText(m.windowName), y + 14f.px(), text)
        y += 28f.px()
        // The figure in the bar colour for its level, then the pace words.
        font(40f, true, Palette.barColor(m.pct, accent, m.dark))
        // The baseline sits at y + 40 dp for a 40 dp font, so the glyphs fill the top of their 52
        // dp row.
        c.drawText(m.figure, left, y + 40f.px(), text)
        y += 52f.px()
        // With no pace text the 18 dp row stays empty, so the bar does not move.
        m.pace?.let { font(12f, false, ink.copy(alpha = 0.75f)); c.drawText(it, left, y + 12f.px(), text) }
        y += 18f.px()
        val bar = BarRenderer.draw(inner, barH, m.pct, m.elapsed, accent, m.dark, m.showOverPace)
        // Shifting left by the renderer's side padding lines the drawn bar up with left. The bar
        // is recycled once it has been copied into the card.
        c.drawBitmap(bar, left - BarRenderer.sidePadding(barH), y + 4f.px(), null)
        bar.recycle()
        y += 24f.px()
        // The chart takes pixel sizes plus SCALE and uses the same bar colour as the figure.
        val chart = ChartBitmap.draw(
            inner.toInt(), CHART_H.px().toInt(), SCALE, m.samples, m.windowStartMs, m.windowEndMs,
            m.projectedEnd, Palette.barColor(m.pct, accent, m.dark), accent, m.dark, card, m.nowMs,
        )
        c.drawBitmap(chart, left, y, null)
        chart.recycle()
        // This places the foot baseline 24 dp below the chart's bottom, with PAD left beneath it.
        y += (CHART_H + 24f).px()
        // Foot: the as-of time, and the sample marker on made-up data.
        font(10.5f, false, ink.copy(alpha = 0.6f))
        m.asOf?.let { c.drawText(it, left, y, text) }
        // The sample marker shares the as-of baseline and is right-aligned to the inner edge.
        if (m.synthetic) {
            val s = "Sample data"
            c.drawText(s, right - text.measureText(s), y, text)
        }
        return bmp
    }

    /** The share files: written under the app's files/share, handed out through the FileProvider. */
    object Files {
        private const val DIR = "share"

        private fun dir(context: Context) = File(context.filesDir, DIR)

        /** Deletes the images of earlier shares. */
        fun clear(context: Context) {
            // listFiles returns null when the folder does not exist yet, so nothing happens.
            // Failed deletes are ignored.
            dir(context).listFiles()?.forEach { it.delete() }
        }

        /** Saves [bitmap] as a PNG and returns its content URI. */
        fun write(context: Context, bitmap: Bitmap): Uri {
            // mkdirs runs before the write. The millisecond name gives each share its own file and
            // URI.
            val file = File(dir(context).apply { mkdirs() }, "cooldown-${System.currentTimeMillis()}.png")
            // PNG is lossless, so the quality of 100 has no effect. use closes the stream even if
            // compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The authority packageName + ".share" must match a FileProvider declared under that
            // name, or getUriForFile throws.
            return FileProvider.getUriForFile(context, context.packageName + ".share", file)
        }

        /** The system share sheet for the image at [uri], with read access granted. */
        fun chooser(uri: Uri): Intent {
            val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in clipData lets the read grant cover the EXTRA_STREAM image for
            // whichever app is chosen.
            send.clipData = ClipData.newRawUri(null, uri)
            // A null title leaves the system's default chooser heading.
            return Intent.createChooser(send, null)
        }
    }
}

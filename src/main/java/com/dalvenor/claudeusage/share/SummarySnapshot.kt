/*
 * Builds a flat Model of resolved rows from the summary's accounts and rows, then rasterises that
 * Model onto one ARGB bitmap at SCALE pixels per dp. Callers build the Model with model, which
 * pairs each SummaryRowModel with its AccountInput by key and settles every row's figure, pace
 * words, tone, reset and word; render or draw then paints it. draw moves a single y cursor down
 * the card: optional banner, header, rows (one-line or full layout, per Model.oneLine), a rule,
 * the pace map drawn through Compose into its own bitmap, the foot and the cooldown label.
 * heightPx sizes the bitmap before drawing starts, so its sums must match the steps draw adds to
 * y. One shared TextPaint is reconfigured before every measure or draw, so the order of font calls
 * matters.
 */
package com.dalvenor.claudeusage.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.ContextCompat
import com.dalvenor.claudeusage.SummaryRowModel
import com.dalvenor.claudeusage.data.AccountTag
import com.dalvenor.claudeusage.data.AuthState
import com.dalvenor.claudeusage.data.MapLayers
import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.SampleMode
import com.dalvenor.claudeusage.data.SummaryFilter
import com.dalvenor.claudeusage.data.SummaryOrder
import com.dalvenor.claudeusage.data.SummaryRank
import com.dalvenor.claudeusage.data.TagMarks
import com.dalvenor.claudeusage.ui.BarRenderer
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.Grammar
import com.dalvenor.claudeusage.ui.PaceMapEntry
import com.dalvenor.claudeusage.ui.PaceMapRules
import com.dalvenor.claudeusage.ui.PaceMapScene
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.RingRenderer
import com.dalvenor.claudeusage.ui.SummaryRows
import com.dalvenor.claudeusage.ui.drawPaceMap
import com.dalvenor.claudeusage.ui.providerMarkRes
import com.dalvenor.claudeusage.ui.tagGlyphRes
import com.dalvenor.claudeusage.widgets.AccountInput
import com.dalvenor.claudeusage.widgets.Cell
import com.dalvenor.claudeusage.widgets.Face
import com.dalvenor.claudeusage.widgets.FaceBackground
import com.dalvenor.claudeusage.widgets.FaceInput
import com.dalvenor.claudeusage.widgets.FaceStates
import com.dalvenor.claudeusage.widgets.FaceWindow
import com.dalvenor.claudeusage.widgets.StateId
import java.time.ZoneId
import androidx.compose.ui.graphics.Canvas as ComposeCanvas

/**
 * Rasterises the quota summary as a shareable image: header, one row per
 * account, the pace map and its foot.
 */
object SummarySnapshot {

    /**
     * One account's line with every string and colour already chosen, so the draw methods make no
     * state decisions; figure, pace, reset and word come from the weekly window, while ring holds
     * the session cell.
     */
    data class Row(
        val name: String,
        val provider: Provider,
        val accentArgb: Int,
        val tag: AccountTag,
        val ring: Cell,
        val hasSession: Boolean,
        val figure: String,
        val pct: Double?,
        val elapsed: Double?,
        val pace: String?,
        val paceTone: PaceText.VsTone?,
        val reset: String?,
        val alarm: Boolean,
        val faded: Boolean,
        val word: String,
        /** The weekly cell's fill colour. */
        val fillArgb: Int,
    )

    /** Everything the card draws, already resolved. Built by [model]. */
    data class Model(
        val title: String,
        val asOf: String?,
        val orderName: String,
        val rows: List<Row>,
        /** Whether the tag-glyph column is drawn before the provider mark. */
        val glyphColumn: Boolean,
        /** The per-tag glyph toggles; a tag marked false leaves its slot empty. */
        val tagMarks: Map<AccountTag, Boolean> = TagMarks.ALL_ON,
        val entries: List<PaceMapEntry>,
        val layers: MapLayers,
        val mode: PaceText.Mode,
        val foot: PaceMapRules.Foot,
        val dark: Boolean,
        val showOverPace: Boolean,
        val synthetic: Boolean,
    ) {
        /** Every account is on one line. */
        val oneLine: Boolean get() = SummaryRows.compact(rows.size)
    }

    /** Whether any row carries data worth sharing. */
    fun hasReading(rows: List<SummaryRowModel>): Boolean =
        rows.any { it.data != null }

    /**
     * Whether the tag-glyph column is drawn, delegated to [TagMarks.snapshotColumn];
     * [marks] is the per-tag toggles.
     */
    fun glyphColumn(tags: List<AccountTag>, marks: Map<AccountTag, Boolean> = TagMarks.ALL_ON): Boolean =
        TagMarks.snapshotColumn(tags, marks)

    /**
     * The as-of line, from the oldest fetch time, via [ShareCard.asOf].
     * Accounts that haven't been fetched yet are skipped; with none left it is null.
     */
    fun asOf(fetchedAts: List<Long>, zone: ZoneId): String? {
        // Fetch times of zero or below count as never fetched and are dropped; for example [0,
        // 1700, 1500] keeps 1500 as the oldest, while [0] returns null before ShareCard.asOf is
        // reached.
        val oldest = fetchedAts.filter { it > 0 }.minOrNull() ?: return null
        return ShareCard.asOf(oldest, zone)
    }

    /** Resolves everything the card draws from the state the summary already holds. */
    fun model(
        accounts: List<AccountInput>,
        rows: List<SummaryRowModel>,
        tags: Map<String, AccountTag>,
        filter: SummaryFilter,
        order: SummaryOrder,
        layers: MapLayers,
        mode: PaceText.Mode,
        use24h: Boolean,
        dark: Boolean,
        showOverPace: Boolean,
        synthetic: Boolean,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        accentOf: (SummaryRowModel) -> Color,
        tagMarks: Map<AccountTag, Boolean> = TagMarks.ALL_ON,
    ): Model {
        // LEFT mode shows remaining usage instead of used; this flag is passed to row and from
        // there into FaceInput and ShareCard.rowOf.
        val left = mode == PaceText.Mode.LEFT
        val byKey = accounts.associateBy { it.key }
        // A row whose profile key has no matching account is dropped, and a missing tag defaults
        // to PERSONAL; the surviving rows keep the order of the incoming rows list.
        val mapped = rows.mapNotNull { r ->
            val a = byKey[r.profile.key] ?: return@mapNotNull null
            row(a, r, tags[r.profile.key] ?: AccountTag.PERSONAL, left, dark, showOverPace, synthetic, nowMs, zone, use24h)
        }
        // The as-of line uses only accounts that appear in rows, and the glyph column uses the
        // mapped rows' tags, but the map entries and the foot are built from every incoming row,
        // including any that mapped dropped.
        return Model(
            title = filter.snapshotHeader,
            asOf = asOf(accounts.filter { a -> rows.any { it.profile.key == a.key } }.map { it.fetchedAt }, zone),
            orderName = order.header,
            rows = mapped,
            glyphColumn = glyphColumn(mapped.map { it.tag }, tagMarks),
            tagMarks = tagMarks,
            entries = rows.mapNotNull { r ->
                if (!r.plotted) null else r.mapEntry(accentOf(r), use24h)
            },
            layers = layers,
            mode = mode,
            foot = PaceMapRules.foot(rows.map { PaceMapRules.Account(it.used, it.clocked) }),
            dark = dark,
            showOverPace = showOverPace,
            synthetic = synthetic,
        )
    }

    /**
     * The display state comes from flags checked in a fixed order: unprobed beats noReading, which
     * beats weekSpent, then stale, then held, and only then the ShareCard model. Both cells come
     * from one ring-face FaceInput for the SESSION window that holds just this account.
     */
    private fun row(account: AccountInput, summary: SummaryRowModel, tag: AccountTag, usageLeft: Boolean, dark: Boolean, showOverPace: Boolean, synthetic: Boolean, nowMs: Long, zone: ZoneId, use24h: Boolean): Row {
        val face = FaceInput(Face.RING, account.key, FaceWindow.SESSION, FaceBackground.SOLID, dark, listOf(account), usageLeft, showOverPace, synthetic, false, nowMs, zone)
        val ring = FaceStates.cell(face, account, FaceWindow.SESSION, false)
        val weekly = FaceStates.cell(face, account, FaceWindow.WEEKLY, false)
        val data = account.data
        // unprobed means signed in, a weekly percent with no reset time, and no pct on the face
        // cell; the card then shows the raw percent, formatted by Fmt.usageInt, together with
        // NOT_STARTED in place of the dash and missing text.
        val unprobed = account.authState == AuthState.OK &&
            weekly.pct == null && data?.weekly?.percent != null && data.weekly.resetsAt == null
        // No usable weekly reading at all.
        val noReading = !unprobed && (data == null || data.weekly == null || weekly.pct == null)
        // weekSpent is tested only once a reading exists; it sets alarm, and its pace text is "Out
        // until" plus the reset clock, or null when resetsAt is null, in which case no pace words
        // are drawn.
        val weekSpent = !noReading && Pace.isSpent(weekly.pct)
        // A weekly cell carrying StateId.S8 shows "Stale" and drops its reset and tone. It ranks
        // below noReading and weekSpent.
        val stale = weekly.states.contains(StateId.S8)
        // This model supplies the default pace, tone and reset, used only when none of the flags
        // above applies.
        val model = ShareCard.rowOf(weekly, usageLeft = usageLeft, nowMs = nowMs)
        val held = summary.group == SummaryRank.Group.HELD
        // Non-OK auth shows "Sign in" instead of "No reading", both as the pace text and as the
        // one-line word.
        val missing = if (account.authState != AuthState.OK) "Sign in" else "No reading"
        // The !! dereferences in figure and pct run only when unprobed holds, and unprobed has
        // already checked that data, weekly and percent are non-null.
        return Row(
            name = account.label,
            provider = account.provider,
            accentArgb = account.accentArgb,
            tag = tag,
            ring = ring,
            hasSession = data?.session != null,
            figure = if (unprobed) "${Fmt.usageInt(data!!.weekly!!.percent!!, usageLeft)}%"
            else if (noReading) "\u2014"
            else weekly.figure,
            pct = if (unprobed) data!!.weekly!!.percent else if (noReading) null else weekly.pct,
            elapsed = if (unprobed) null else weekly.elapsed,
            pace =
                if (unprobed) NOT_STARTED
                else if (noReading) missing
                else if (weekSpent) weekly.resetsAt?.let { "Out until " + Fmt.widgetClock(it, nowMs, zone) }
                else if (stale) "Stale"
                else if (held) SummaryRows.withoutReset(SummaryRows.heldWords(data?.session, data?.weekly, use24h))
                else model.pace,
            paceTone = if (unprobed || noReading || weekSpent || stale || held) null else model.paceTone,
            reset = if (unprobed) null else if (noReading) null else if (stale) null else model.reset,
            alarm = weekSpent,
            faded = noReading,
            word = when {
                // The one-line word uses the shorter "Not started" where the full layout uses
                // NOT_STARTED; rows with a reading get compactWord from the summary's group,
                // weekly and elapsed values.
                unprobed -> "Not started"
                !noReading -> SummaryRows.compactWord(summary.group, summary.weekly, summary.elapsed, summary.data?.session, use24h)
                else -> missing
            },
            fillArgb = weekly.fillArgb,
        )
    }

    /**
     * Every dp measure goes through px with this factor, and drawMap also uses it as the Compose
     * density, so the 360 dp width becomes a 1440-pixel-wide bitmap.
     */
    private const val SCALE = 4f
    private const val WIDTH_DP = 360f
    private const val PAD = 20f      // side padding, dp
    /**
     * 360 − 2 × 20 = 320 dp of content width, which is also the pace map bitmap's width.
     */
    private const val INNER = WIDTH_DP - PAD * 2f
    private const val HEADER_H = 40f
    private const val BAR_H = 8f
    /** The bar's height inside its one-line row. */
    private const val ONE_LINE_BAR_H = 7f
    /** Height of a one-line row. */
    private const val ONE_LINE_H = 24f
    private const val RING = 32f
    private const val RING_STROKE = 3.5f
    private const val RING_GAP = 10f
    /**
     * heightPx's fixed 264 dp covers this map plus the steps draw takes around it: 14 + 12 + 20 +
     * (200 + 4) + 14 = 264.
     */
    private const val MAP_H = 200f
    private const val BAND_H = 16f
    private const val INK_DARK = 0xFFEDE8E4.toInt()
    private const val INK_LIGHT = 0xFF26211E.toInt()
    private const val CARD_DARK = 0xFF0D0D0D.toInt()
    private const val CARD_LIGHT = 0xFFF5EFE8.toInt()
    /** The full-width banner strip on a synthetic card. */
    private const val SYNTHETIC = 0xFF7C4DFF.toInt()
    /**
     * Faded rows have their text colours and bar bitmap drawn at this alpha; the ring uses its own
     * dim alpha instead.
     */
    private const val DIM = 0.5f // opacity of a faded row
    private const val NOT_STARTED = "Not started yet"

    /**
     * The bar bitmap's pixel height for an 8 dp bar is converted back to dp, then 36 dp above the
     * bar (drawFull's barTop offset) and 4 + 14 dp for the words line are added.
     */
    private fun fullRowH(): Float = BarRenderer.bitmapHeight(BAR_H.px()) / SCALE + 36f + 4f + 14f

    /** One-line rows are [ONE_LINE_H] high, full rows [fullRowH]. */
    private fun rowH(m: Model): Float = if (m.oneLine) ONE_LINE_H else fullRowH()

    /**
     * Example: a non-synthetic card with three one-line rows is 20 + 54 + 3 × 24 + 264 + 44 = 454
     * dp, so 1816 pixels high after px and truncation to Int.
     */
    fun heightPx(m: Model): Int = (
        (if (m.synthetic) BAND_H + PAD else PAD)   // banner + top padding
            + 54f   // header
            + m.rows.size * rowH(m)
            + 264f  // rule + pace map + foot
            + 44f   // cooldown legend
        ).px().toInt()

    /**
     * Keeps the bitmap and discards the end y that draw also returns.
     */
    fun render(context: Context, m: Model): Bitmap = draw(context, m).first

    /**
     * Keeps the ink colour's RGB and replaces its alpha with alpha × 255, clamped to 0–255, so 0.6
     * gives an alpha of 153; unlike fade, it sets the alpha rather than scaling it.
     */
    private fun ink(dark: Boolean, alpha: Float): Int =
        (if (dark) INK_DARK else INK_LIGHT) and 0xFFFFFF or
            (alpha * 255f).toInt().coerceIn(0, 255).shl(24)

    /** Scales the alpha of an already-coloured [this] by [alpha]. */
    private fun Int.fade(alpha: Float): Int =
        (this ushr 24).times(alpha).toInt().coerceIn(0, 255).shl(24) or (this and 0xFFFFFF)

    /** Draws the card; returns the bitmap and the y where its content ends. */
    internal fun draw(context: Context, m: Model): Pair<Bitmap, Float> {
        val dark = m.dark
        val card = if (dark) CARD_DARK else CARD_LIGHT

        // The height is fixed here from heightPx, so anything that draw places below that height
        // falls outside the bitmap.
        val bitmap = Bitmap.createBitmap(WIDTH_DP.px().toInt(), heightPx(m), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(card)
        // This one paint is mutated by font and also measured inside drawFull, drawOneLine and
        // drawGlyphAndMark, so every measureText or ascent reads whatever size the latest font
        // call set.
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG)

        // font mutates and returns the same paint; passing the default letterSpacing of 0 clears
        // the spacing left by the banner or the cooldown label.
        fun font(size: Float, bold: Boolean, color: Int, letterSpacing: Float = 0f): TextPaint =
            text.apply {
                textSize = size.px()
                typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                this.color = color
                this.letterSpacing = letterSpacing
            }

        // Content runs from 20 dp to 340 dp, both given in pixels.
        val left = PAD.px()
        val right = (PAD + INNER).px()
        var y = 0f

        // The banner text is centred vertically by placing the baseline at the band's middle minus
        // half of ascent plus descent, since ascent is negative.
        if (m.synthetic) {
            val h = BAND_H.px()
            val fill = Paint().apply { color = SYNTHETIC }
            canvas.drawRect(0f, y, WIDTH_DP.px(), y + h, fill)
            font(8.5f, bold = true, color = 0xFFFFFFFF.toInt(), letterSpacing = 0.06f)
            // Sample mode is read here at draw time; it is not stored in the Model.
            val banner = if (SampleMode.isOn()) "\u25cf SAMPLE DATA" else "\u25cf SYNTHETIC"
            canvas.drawText(banner, (WIDTH_DP.px() - text.measureText(banner)) / 2f, y + h / 2f - (text.ascent() + text.descent()) / 2f, text)
            y += h
        }

        // header: title, order, as-of
        y += PAD.px()
        font(17f, true, ink(dark, 1f))
        // the title leaves room for the order name on the right
        canvas.drawText(TextUtils.ellipsize(m.title, text, (right - left) - 86f.px(), TextUtils.TruncateAt.END).toString(),
            left, y + 17f.px(), text)
        // The order name is measured after the switch to 11 sp, so its right alignment uses its
        // own size; the as-of line shares this muted paint.
        font(11f, false, ink(dark, 0.6f))
        canvas.drawText(m.orderName, right - text.measureText(m.orderName), y + 17f.px(), text)
        m.asOf?.let {
            canvas.drawText(TextUtils.ellipsize(it, text, right - left, TextUtils.TruncateAt.END).toString(), left, y + 37f.px(), text)
        }
        // The header always takes 54 dp, matching heightPx, even when there is no as-of line.
        y += 54f.px()

        // One tick style is built once and shared by every row's bar.
        val tick = BarRenderer.Tick(3f.px(), 1f.px(), ink(dark, 0.9f), card)
        // rows: faded rows draw at DIM
        for (r in m.rows) {
            val fade = if (r.faded) DIM else 1f
            // One-line rows advance by ONE_LINE_H and full rows by fullRowH, the same per-row
            // heights that rowH feeds into heightPx.
            if (m.oneLine) {
                drawOneLine(canvas, context, text, ::font, r, m, left, right, y, fade, card, tick)
                y += ONE_LINE_H.px()
            } else {
                drawFull(canvas, context, text, ::font, r, m, left, right, y, fade, card, tick)
                y += rowH(m).px()
            }
        }
        // A 14 dp gap comes before the rule; it is the first term of heightPx's 264.
        y += 14f.px()
        // As a local function, drawRule reads y at the moment it is called, not when it is
        // declared.
        fun drawRule() {
            val paint = Paint().apply { color = ink(dark, 0.08f) }
            canvas.drawRect(left, y, right, y + 1f.px(), paint)
        }
        drawRule()
        y += 12f.px()

        // pace map
        font(10.5f, false, ink(dark, 0.6f))
        canvas.drawText("Pace map", left, y + 11f.px(), text)
        y += 20f.px()
        // The map is drawn into its own bitmap, copied onto the card at full opacity, and recycled
        // at once.
        val mapBitmap = drawMap(context, m, card)
        canvas.drawBitmap(mapBitmap, left, y, null)
        mapBitmap.recycle()
        y += (MAP_H + 4f).px()
        font(10.5f, false, ink(dark, 0.55f))
        canvas.drawText(m.foot.left, left, y + 10f.px(), text)
        // The count is optional and right-aligned on the same baseline as the foot text.
        m.foot.count?.let {
            canvas.drawText(it, right - text.measureText(it), y + 10f.px(), text)
        }
        y += 14f.px()

        // cooldown legend
        y += 12f.px()
        font(9.5f, false, ink(dark, 0.45f), letterSpacing = 0.06f)
        canvas.drawText("COOLDOWN", left, y + 10f.px(), text)
        // The y steps match heightPx term for term, so the returned y equals that total before
        // heightPx truncates it to Int.
        y += 32f.px()
        return bitmap to y
    }

    /**
     * Row label: tag glyph (if the column is on) then provider mark (always).
     * Returns the x where the name starts.
     */
    private fun drawGlyphAndMark(
        canvas: Canvas, context: Context, row: Row, m: Model, left: Float, cy: Float,
        text: TextPaint, glyphSide: Float, markSide: Float, fade: Float,
    ): Float {
        // When the column is on, the glyph slot's width is reserved even for a hidden glyph, so
        // names stay aligned across rows.
        var x = left
        if (m.glyphColumn) {
            // A toggled-off tag leaves its slot empty.
            val glyphPx = glyphSide.px()
            // A tag missing from tagMarks counts as on; only an explicit false hides its glyph.
            if (m.tagMarks[row.tag] != false) {
                // mutate keeps the tint from changing the drawable's shared state elsewhere in the
                // app.
                ContextCompat.getDrawable(context, tagGlyphRes(row.tag))?.mutate()?.let { glyph ->
                    // The provider mark stays accent; the tag glyph is neutral.
                    glyph.setTint(ink(m.dark, 0.6f * fade))
                    // cy is a baseline; adding half of ascent plus descent gives the text's
                    // vertical middle, so the icon centres on whatever text size the paint
                    // currently holds.
                    val top = (cy + (text.ascent() + text.descent()) / 2f - glyphPx / 2f).toInt()
                    glyph.setBounds(x.toInt(), top, (x + glyphPx).toInt(), (top + glyphPx).toInt())
                    glyph.draw(canvas)
                }
            }
            x += glyphPx + 4f.px()
        }
        val mark = markSide.px()
        ContextCompat.getDrawable(context, providerMarkRes(row.provider))?.mutate()?.let { glyph ->
            glyph.setTint(row.accentArgb.fade(fade))
            val top = (cy + (text.ascent() + text.descent()) / 2f - mark / 2f).toInt()
            glyph.setBounds(x.toInt(), top, (x + mark).toInt(), (top + mark).toInt())
            glyph.draw(canvas)
        }
        // The name starts 5 dp after the mark.
        return x + mark + 5f.px()
    }

    /** ring · label (+mark) · figure, then the bar, then the pace words and reset. */
    private fun drawFull(
        canvas: Canvas, context: Context, text: TextPaint, font: (Float, Boolean, Int, Float) -> TextPaint,
        row: Row, m: Model, left: Float, right: Float, rowTop: Float, fade: Float,
        card: Int, tick: BarRenderer.Tick,
    ) {
        val dark = m.dark
        // The bar colour at 100% serves as the alarm colour for the figure and the pace words.
        val muted = Palette.barColor(100.0, Color(row.accentArgb), dark).toArgb()
        val rowH = fullRowH().px()
        val ringPx = RING.px().toInt()
        val stroke = RING_STROKE.px()
        // Without a session the ring gets a null pct and is drawn full; ground passes the card
        // colour as the ring's background.
        val ringBitmap = RingRenderer.draw(
            context, ringPx, stroke,
            if (row.hasSession) row.ring.pct else null, row.ring.elapsed,
            row.ring.fillArgb, dark, m.showOverPace, full = (!row.hasSession || row.ring.full), pace = RingRenderer.PaceMark.TICK,
            ground = card, scale = SCALE,
        )
        val ringLeft = left
        // The ring is centred vertically in the full row height.
        val ringTop = rowTop + (rowH - RING.px()) / 2f
        // A dim ring is drawn at 45% opacity; the row's fade is not applied to the ring.
        val paint = Paint().apply { alpha = ((if (row.ring.dim) 0.45f else 1f) * 255).toInt() }
        canvas.drawBitmap(ringBitmap, ringLeft, ringTop, paint)
        ringBitmap.recycle()
        // The session figure uses the ring's fill colour when it has a pct, otherwise full ink,
        // and takes the ring's 45% dim as well.
        if (row.hasSession && !row.ring.full) {
            // The session figure, centred in the ring.
            val inkArgb =
                if (row.ring.pct == null) ink(dark, 1f) else row.ring.fillArgb
            val figureArgb = inkArgb.fade(if (row.ring.dim) 0.45f else 1f)
            font(7f, true, figureArgb, 0f)
            val figureX = ringLeft + RING.px() / 2f - text.measureText(row.ring.figure) / 2f
            val figureY = ringTop + RING.px() / 2f - (text.ascent() + text.descent()) / 2f
            canvas.drawText(row.ring.figure, figureX, figureY, text)
        }
        val textLeft = left + (RING + RING_GAP).px()
        // The name and figure share a baseline 28 dp below the top of the row.
        val lineY = rowTop + 28f.px()
        font(13f, true, ink(dark, 1f).fade(fade), 0f)
        // The figure is measured at its own size so the name yields to it.
        val figureSize = 17f
        // Colour 0 is harmless here because the paint is only measuring at this point.
        font(figureSize, true, 0, 0f)
        val figureW = text.measureText(row.figure)
        // This call runs while the paint still holds the 17 sp figure size, so the icons centre on
        // that size's metrics.
        val glyphLeft = drawGlyphAndMark(canvas, context, row, m, textLeft, lineY, text, 12f, 14f, fade)
        // The name is given the width between the icons and a point 8 dp before the figure's left
        // edge.
        val nameMax = (right - figureW) - 8f.px() - glyphLeft
        // The paint goes back to 13 sp, since measuring the figure left it at 17.
        font(13f, true, ink(dark, 1f).fade(fade), 0f)
        canvas.drawText(TextUtils.ellipsize(row.name, text, nameMax, TextUtils.TruncateAt.END).toString(),
            glyphLeft, lineY, text)
        // The figure is drawn at the same 17 sp it was measured at, so right − figureW lines its
        // end up with the right edge.
        font(figureSize, true, if (row.alarm) muted.fade(fade) else ink(dark, 1f).fade(fade), 0f)
        canvas.drawText(row.figure, right - figureW, lineY, text)

        val barLeft = textLeft
        val barWidth = right - textLeft
        // The bar starts 36 dp below the row top, the same 36 dp that fullRowH counts.
        val barTop = rowTop + 36f.px()
        val barPx = BAR_H.px()
        // Faded rows pass null pct and elapsed; the whole bar bitmap is then drawn at the fade
        // alpha.
        val bar = BarRenderer.draw(
            barWidth, barPx, if (row.faded) null else row.pct,
            if (row.faded) null else row.elapsed, Color(row.accentArgb), dark,
            m.showOverPace, tick,
        )
        val barPaint = Paint().apply { alpha = (fade * 255).toInt() }
        // The bitmap is shifted left by its side padding so that the bar itself starts at
        // textLeft.
        canvas.drawBitmap(bar, barLeft - BarRenderer.sidePadding(barPx, tick), barTop, barPaint)
        // bar.height is read before the recycle on the next line; the words baseline sits 15 dp
        // below the bar bitmap.
        val wordsY = barTop + bar.height + 15f.px()
        bar.recycle()

        // pace words left; reset clock right
        row.pace?.let {
            // Only the three tones map to colours; a null tone leaves color null, and the words
            // fall back to 70% ink.
            val color = when (row.paceTone) {
                PaceText.VsTone.UNDER -> Grammar.vsUnder(dark).toArgb()
                PaceText.VsTone.OVER -> Grammar.vsOver(dark).toArgb()
                PaceText.VsTone.ON -> ink(dark, 1f)
                else -> null
            }
            // Bold only for a pace tone, and never on an alarm row.
            font(10.5f, color != null && !row.alarm, (if (row.alarm) muted else color ?: ink(dark, 0.7f)).fade(fade), 0f)
            // The pace words get at most 62% of the row, leaving room for the reset.
            canvas.drawText(TextUtils.ellipsize(it, text, barWidth * 0.62f, TextUtils.TruncateAt.END).toString(),
                barLeft, wordsY, text)
        }
        // In the full layout barWidth is 320 − 42 = 278 dp, so the pace words are capped near 172
        // dp, and the reset is right-aligned in the space that remains.
        row.reset?.let {
            font(10.5f, false, ink(dark, 0.7f).fade(fade), 0f)
            canvas.drawText(it, right - text.measureText(it), wordsY, text)
        }
    }

    /**
     * The compact layout ([Model.oneLine]): glyph, mark, name, one bar, the
     * word and the figure on a single line.
     */
    private fun drawOneLine(
        canvas: Canvas, context: Context, text: TextPaint, font: (Float, Boolean, Int, Float) -> TextPaint,
        row: Row, m: Model, left: Float, right: Float, rowTop: Float, fade: Float, card: Int, tick: BarRenderer.Tick,
    ) {
        val dark = m.dark
        val muted = Palette.barColor(100.0, Color(row.accentArgb), dark).toArgb()
        // The baseline sits 16.5 dp below the top of the 24 dp row.
        val lineY = rowTop + 12f.px() + 4.5f.px()

        // glyph · mark · name · pct
        font(13f, true, ink(dark, 1f).fade(fade), 0f)
        // The icons centre on the 13 sp metrics set just above.
        val glyphLeft = drawGlyphAndMark(canvas, context, row, m, left, lineY, text, 12f, 14f, fade)
        // A fixed name budget, so the bar keeps its share of the row.
        val nameMax = 74f.px()
        canvas.drawText(TextUtils.ellipsize(row.name, text, nameMax, TextUtils.TruncateAt.END).toString(),
            glyphLeft, lineY, text)

        // Fixed columns for the pct and the word; the bar takes the middle.
        val pctW = 38f.px()
        val wordsMax = 90f.px()
        val pctRight = right - pctW
        val wordsRight = pctRight - 6f.px()
        val barLeft = glyphLeft + nameMax + 6f.px()
        val barRight = wordsRight - wordsMax - 6f.px()
        // Example without the glyph column: glyphLeft is 20 + 14 + 5 = 39 dp, barLeft 39 + 74 + 6
        // = 119, barRight 340 − 38 − 6 − 90 − 6 = 200, so the bar is 81 dp wide; with the column
        // it shrinks to 65 dp.
        val barWidth = barRight - barLeft

        // the one bar: real pct fill + position tick
        val h = ONE_LINE_BAR_H.px()
        val bar = BarRenderer.draw(
            barWidth, h, if (row.faded) null else row.pct,
            if (row.faded) null else row.elapsed, Color(row.accentArgb), dark, m.showOverPace, tick,
        )
        val sidePad = BarRenderer.sidePadding(h, tick)
        val barPaint = Paint().apply { alpha = (fade * 255).toInt() }
        // The bar is centred vertically using the bitmap's own height, side padding included.
        canvas.drawBitmap(bar, barLeft - sidePad, rowTop + (ONE_LINE_H.px() - bar.height) / 2f, barPaint)
        bar.recycle()

        // the word: alarm colour on alarm
        font(10.5f, false, (if (row.alarm) muted else ink(dark, 0.75f)).fade(fade), 0f)
        // The word starts 6 dp after the bar and is ellipsised to wordsMax.
        canvas.drawText(TextUtils.ellipsize(row.word, text, wordsMax, TextUtils.TruncateAt.END).toString(),
            barRight + 6f.px(), lineY, text)
        // the pct: alarm colour on alarm
        font(15f, true, (if (row.alarm) muted else ink(dark, 1f)).fade(fade), 0f)
        // The figure is right-aligned at 15 sp; its width is not limited to pctW.
        canvas.drawText(row.figure, right - text.measureText(row.figure), lineY, text)
    }

    /**
     * Text is measured at density SCALE with a font scale of 1, so the map's text matches the
     * card's 4× raster and ignores the device's settings.
     */
    private fun drawMap(context: Context, m: Model, card: Int): Bitmap {
        val width = INNER.px().toInt()
        val height = MAP_H.px().toInt()
        // The density the bitmap rasterises at, not the screen's.
        val densityValue = SCALE
        val fontScale = 1f
        val density = Density(densityValue, fontScale)
        val measurer = TextMeasurer(
            defaultFontFamilyResolver = createFontFamilyResolver(context),
            defaultDensity = density,
            defaultLayoutDirection = LayoutDirection.Ltr,
        )
        val dark = m.dark
        val ink = Color(if (dark) INK_DARK else INK_LIGHT)
        val entries = m.entries
        // With nothing plotted, the foot's empty state is drawn instead.
        val empty = if (entries.isEmpty()) m.foot.empty else null
        val scene = PaceMapScene.build(
            measurer, densityValue, width.toFloat(), height.toFloat(), entries,
            m.layers, m.mode, empty, ink, dark,
        )
        // The Compose image is returned as an Android Bitmap, which draw copies onto the card and
        // then recycles.
        val image = ImageBitmap(width, height)
        CanvasDrawScope().draw(
            density, LayoutDirection.Ltr, ComposeCanvas(image), Size(width.toFloat(), height.toFloat()),
        ) {
            drawPaceMap(scene, m.layers, m.mode, null, null, ink, Color(card), dark)
        }
        return image.asAndroidBitmap()
    }

    /**
     * Converts dp to bitmap pixels at SCALE, so 20 dp becomes 80 pixels.
     */
    private fun Float.px(): Float = this * SCALE
}

/*
 * Turns a FaceInput into the FaceState that a widget face draws. of() picks the account, decides
 * whether a notice replaces the cells, and sets which accounts are shown. It then builds their
 * cells with cell() and collects the state ids, the "As of" line and the card and wash colours.
 * cell() derives a window's percent, elapsed share, state ids, figure, fill, reset and pace lines.
 * It calls itself once for the companion window.
 */
package com.dalvenor.claudeusage.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.dalvenor.claudeusage.data.AuthState
import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.ui.Fmt
import com.dalvenor.claudeusage.ui.PaceText
import com.dalvenor.claudeusage.ui.Palette
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The rules from a [FaceInput] to what a face draws: which accounts become cells, which notice
 * replaces them, and each cell's states, figure, fill, reset and pace lines.
 */
object FaceStates {
    /** A reading older than this is stale (S8): dimmed, with an "As of" line. */
    const val STALE_MS = 60 * 60_000L
    /** The Strip face draws this many cells; the rest count as overflow. */
    const val STRIP_CELLS = 4
    /** Points above the elapsed share that count as above pace (S2). */
    private const val OVER_PACE_POINTS = 3.0
    /**
     * These are fallback window lengths for a reading without lengthMs.
     */
    private const val SESSION_MS = 5L * 60 * 60 * 1000
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * Every notice and cell depends on input.nowMs and input.zone, so one input gives the same
     * state each time.
     */
    fun of(input: FaceInput): FaceState {
        // This is the account whose key matches, else the first one. It is null only when there
        // are no accounts.
        val picked = input.accounts.firstOrNull { it.key == input.accountKey } ?: input.accounts.firstOrNull()
        // The branches are tested in order. A strip face with a missing key shows REMOVED, because
        // that check comes before the strip branch. picked!! cannot fail below, since an empty
        // list was handled earlier.
        val message = when {
            input.unavailable -> FaceMessage.UNAVAILABLE
            input.accounts.isEmpty() -> FaceMessage.SIGN_IN
            input.accountKey != null && input.accounts.none { it.key == input.accountKey } -> FaceMessage.REMOVED
            // The strip shows every account, each with its own states.
            input.face == Face.STRIP -> null
            picked!!.planUnsupported -> FaceMessage.FREE
            // With no data, an account that is not signed in asks for sign-in, and one that is
            // signed in reads as unavailable.
            picked.data == null && picked.authState != AuthState.OK -> FaceMessage.SIGN_IN
            picked.data == null -> FaceMessage.UNAVAILABLE
            else -> null
        }
        // The strip shows every account, the other faces show only the picked one, and any notice
        // shows none.
        val shown = when {
            message != null -> emptyList()
            input.face == Face.STRIP -> input.accounts
            else -> listOf(picked!!)
        }
        // At most 4 cells are built. Each one carries its companion window.
        val cells = shown.take(STRIP_CELLS).map { cell(input, it, input.window, true) }
        // A notice contributes only its own id. Otherwise the cells' ids are merged. S11 and S13
        // are added in both cases.
        val states = buildSet {
            when (message) {
                FaceMessage.REMOVED -> add(StateId.S9)
                // SIGN_IN maps to S10 when there are no accounts at all, and to S7 otherwise.
                FaceMessage.SIGN_IN -> add(if (input.accounts.isEmpty()) StateId.S10 else StateId.S7)
                FaceMessage.FREE -> add(StateId.S12)
                FaceMessage.UNAVAILABLE -> add(StateId.S14)
                null -> cells.forEach { addAll(it.states) }
            }
            if (input.usageLeft) add(StateId.S11)
            if (input.synthetic) add(StateId.S13)
        }
        // The oldest reading of a stale face dates the whole card.
        val asOf = shown.filter { input.nowMs - it.fetchedAt > STALE_MS && it.data != null }
            .minOfOrNull { it.fetchedAt }?.let { "As of " + AS_OF.withZone(input.zone).format(Instant.ofEpochMilli(it)) }
        val card = cardArgb(input.background, input.dark)
        // The first cell's accent, or the card colour when there are no cells, keeps its RGB and
        // gets alpha 0x40 (about 25%). Any other background gets 0.
        val wash = if (input.background == FaceBackground.GRADIENT) {
            (cells.firstOrNull()?.accentArgb ?: card) and 0xFFFFFF or WASH_ALPHA
        } else 0
        // The overflow is the number of shown accounts past the cells. For example, 6 strip
        // accounts give 4 cells and +2.
        return FaceState(input.face, input.background, input.dark, input.showOverPace, input.synthetic, message, cells,
            (shown.size - cells.size).coerceAtLeast(0), asOf, states, card, wash, input.nowMs, input.zone, input.usageEndMark)
    }

    /**
     * One account's cell for [window]. [withCompanion]: the cell carries the account's other
     * window as its companion (the ring's weekly bar).
     */
    fun cell(face: FaceInput, account: AccountInput, window: FaceWindow, withCompanion: Boolean): Cell {
        // Every time comparison in the cell uses the face's nowMs.
        val now = face.nowMs
        val data = account.data
        val read = if (window == FaceWindow.SESSION) data?.session else data?.weekly
        val reset = read?.resetsAt
        // A reset at or before now counts as passed.
        val passed = reset != null && reset.toEpochMilli() <= now
        val length = read?.lengthMs ?: if (window == FaceWindow.SESSION) SESSION_MS else WEEK_MS
        // No numbers without a reset time (the window has not started); a passed reset starts at 0.
        val pct = when {
            // No percent or no reset time gives no figure. A passed reset shows 0.
            read?.percent == null || reset == null -> null
            passed -> 0.0
            else -> read.percent
        }
        val untilReset = reset?.let { it.toEpochMilli() - now }
        // elapsed is the share of the window gone by, clamped to 0..100. In a 5 h session with 2 h
        // to reset it is 100 × 3/5 = 60. untilReset!! holds here because pct is non-null only when
        // reset is.
        val elapsed = if (pct == null || passed) null
            else (100.0 * (length - untilReset!!) / length).coerceIn(0.0, 100.0)
        val weekly = data?.weekly
        // A spent week holds the session back until the week resets.
        val weekGated = window == FaceWindow.SESSION && Pace.isSpent(weekly?.percent) &&
            (weekly?.resetsAt?.toEpochMilli() ?: 0L) > now
        // Order matters. S1 is added only when none of S2–S8 was added, and S11–S14 come after it.
        // S2 needs pct to exceed elapsed by more than 3: 64 against 60 is over pace, 63 is not.
        val states = buildSet {
            if (pct != null && elapsed != null && pct > elapsed + OVER_PACE_POINTS) add(StateId.S2)
            if (pct != null && pct >= 100.0) add(StateId.S3)
            if (window == FaceWindow.SESSION && data != null && data.session == null) add(StateId.S4)
            if (read?.percent != null && reset == null) add(StateId.S5)
            if (passed) add(StateId.S6)
            if (account.authState != AuthState.OK) add(StateId.S7)
            if (data != null && now - account.fetchedAt > STALE_MS) add(StateId.S8)
            if (isEmpty()) add(StateId.S1)
            if (face.usageLeft) add(StateId.S11)
            if (account.planUnsupported) add(StateId.S12)
            if (account.synthetic || face.synthetic) add(StateId.S13)
            if (face.unavailable) add(StateId.S14)
        }
        // The figure is "—" when there is no percent.
        val figure = pct?.let { Fmt.usageInt(it, face.usageLeft) + "%" } ?: "\u2014"
        // vs-pace takes precedence over left, and left over used.
        val mode = when {
            face.usageVsPace -> PaceText.Mode.VS_PACE
            face.usageLeft -> PaceText.Mode.LEFT
            else -> PaceText.Mode.USED
        }
        // Under a day to the reset gives a live countdown. A day or more gives an absolute time.
        val countForm = when {
            reset == null || pct == null -> CountForm.NONE
            passed -> CountForm.RESET_PASSED
            untilReset!! < DAY_MS -> CountForm.LIVE
            else -> CountForm.ABSOLUTE
        }
        // A run-out estimate is shown only before the reset passes and only when it comes before
        // the reset.
        val runsOut = if (window == FaceWindow.SESSION) account.sessionRunsOutAtMs else account.weeklyRunsOutAtMs
        val estimate = runsOut?.takeIf { !passed && (reset == null || it < reset.toEpochMilli()) }
            ?.let { "Out " + PaceText.dayClock(Instant.ofEpochMilli(it), now, false, face.zone, Locale.US) }
        // The companion cell is built with withCompanion false, so the nesting stops at one level.
        val other = if (window == FaceWindow.SESSION) FaceWindow.WEEKLY else FaceWindow.SESSION
        val otherRead = if (other == FaceWindow.SESSION) data?.session else data?.weekly
        // paceForms stays empty without a reset or after it has passed.
        return Cell(
            key = account.key,
            name = account.label,
            provider = account.provider,
            accentArgb = account.accentArgb,
            cardArgb = cardArgb(face.background, face.dark),
            states = states,
            window = window,
            hasBothWindows = data?.session != null && data.weekly != null,
            pct = pct,
            elapsed = elapsed,
            figure = figure,
            fillArgb = Palette.barColor(pct, Color(account.accentArgb), face.dark).toArgb(),
            resetsAt = reset,
            sub = PaceText.caption(mode, pct, elapsed),
            shortReset = reset?.let { if (passed) "reset" else PaceText.dayClock(it, now, false, face.zone, Locale.US) },
            countForm = countForm,
            estimate = estimate,
            vsPace = face.usageVsPace,
            weekGated = weekGated,
            vsTone = if (face.usageVsPace) PaceText.vsPaceTone(pct, elapsed) else PaceText.VsTone.USAGE,
            companion = if (withCompanion && otherRead != null) cell(face, account, other, false) else null,
            textFigure = if (face.usageVsPace && pct != null) PaceText.vsPaceFigure(pct, elapsed) else figure,
            paceForms = if (reset == null || passed) emptyList()
                else PaceLineFit.forms(Pace.markTime(pct, untilReset, length, now), reset, now, face.zone),
        )
    }

    /** The card colour of [background] in the dark or light variant. */
    fun cardArgb(background: FaceBackground, dark: Boolean): Int = when (background) {
        // A transparent background gives 0, which is fully clear and also zero RGB.
        FaceBackground.TRANSPARENT -> 0
        else -> if (dark) CARD_DARK else CARD_LIGHT
    }

    /**
     * The "As of" pattern is fixed to US English. The zone is applied at each use.
     */
    private val AS_OF = DateTimeFormatter.ofPattern("EEE h:mm a", Locale.US)
    /**
     * These are the card colours for the solid and gradient backgrounds.
     */
    private const val CARD_DARK = 0xFF1F1B18.toInt()
    private const val CARD_LIGHT = 0xFFFFFBF7.toInt()
    /**
     * This is the alpha byte set on the gradient wash.
     */
    private const val WASH_ALPHA = 0x40000000
}

/*
 * Tests FaceStates, which turns a FaceInput into either cells or a single message. A FaceInput
 * holds the face, an optional picked account key, the accounts, the left/used mode, the time now
 * and a zone. Each cell carries state ids, the figure text, elapsed percent, countdown form and
 * dim flags. The helpers fix now and use UTC, so the elapsed, stale and countdown results are the
 * same on every run.
 */
package com.dalvenor.claudeusage.widgets

import com.dalvenor.claudeusage.data.AuthState
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceStatesTest {
    /**
     * A fixed epoch keeps the elapsed-time and staleness results from depending on when the tests
     * run.
     */
    private val now = 1_700_000_000_000L
    private val hour = 3_600_000L

    /**
     * inH is the number of hours from now to the reset: negative means it has passed, and null
     * means no reset time is known.
     */
    private fun window(pct: Double?, inH: Double?) = UsageWindow(pct, inH?.let { Instant.ofEpochMilli(now + (it * hour).toLong()) })
    /**
     * By default an account has data, auth OK, and was fetched one minute ago, which is fresh.
     */
    private fun account(key: String, session: UsageWindow?, weekly: UsageWindow?, fetchedAgo: Long = 60_000L,
                        auth: AuthState = AuthState.OK, data: Boolean = true) =
        AccountInput(key, key, Provider.CLAUDE, 0xFF112233.toInt(), if (data) UsageData(session, weekly) else null,
            now - fetchedAgo, auth)
    /**
     * Every input asks for the SESSION window on a SOLID background at the fixed now in UTC; only
     * the face, the accounts, the picked key and the left mode vary.
     */
    private fun input(face: Face, accounts: List<AccountInput>, key: String? = null, left: Boolean = false) =
        FaceInput(face, key, FaceWindow.SESSION, FaceBackground.SOLID, true, accounts, left, true, false, false, now, ZoneOffset.UTC)

    @Test
    fun cellStatesFollowTheWindow() {
        // 4h of 5h to reset: 20% elapsed, so 46% used is above pace; the week is read separately.
        val a = account("a", window(46.0, 4.0), window(100.0, 30.0))
        val face = input(Face.RING, listOf(a))
        val session = FaceStates.cell(face, a, FaceWindow.SESSION, true)
        // A weekly reading of 100% gates the session: the session cell is dimmed and marked
        // weekGated, its gauge is not dimmed, and it carries the weekly window as a bar.
        assertEquals(setOf(StateId.S2), session.states)
        assertEquals("46%", session.figure)
        assertEquals(20.0, session.elapsed!!, 1e-9)
        assertEquals(CountForm.LIVE, session.countForm)
        assertTrue(session.weekGated && session.dim && !session.gaugeDim)
        assertEquals(FaceWindow.WEEKLY, session.weeklyBar!!.window)
        val weekly = FaceStates.cell(face, a, FaceWindow.WEEKLY, false)
        // The weekly window itself at 100% is full and is not dimmed.
        assertTrue(weekly.full && !weekly.dim)
        assertEquals(CountForm.ABSOLUTE, weekly.countForm)
        assertNull(weekly.companion)

        // Left mode counts down; a passed reset starts again at 0; no reset time means no numbers.
        val b = account("b", window(30.0, -1.0), window(40.0, null))
        val leftFace = input(Face.RING, listOf(b), left = true)
        val passed = FaceStates.cell(leftFace, b, FaceWindow.SESSION, false)
        assertEquals(setOf(StateId.S6, StateId.S11), passed.states)
        // Because the reset has passed, the old 30% no longer counts, and the figure is a full
        // 100% left rather than 70%.
        assertEquals("100%", passed.figure)
        assertEquals(CountForm.RESET_PASSED, passed.countForm)
        val unstarted = FaceStates.cell(leftFace, b, FaceWindow.WEEKLY, false)
        assertTrue(StateId.S5 in unstarted.states)
        assertNull(unstarted.pct)
        assertEquals(CountForm.NONE, unstarted.countForm)
    }

    @Test
    fun brokenAndStaleCellsDim() {
        // One account needs re-authentication, and the other was last fetched two hours ago.
        val broken = account("a", window(10.0, 4.0), null, auth = AuthState.REAUTH_NEEDED)
        val stale = account("b", window(10.0, 4.0), null, fetchedAgo = 2 * hour)
        val state = FaceStates.of(input(Face.STRIP, listOf(broken, stale)))
        assertNull(state.message)
        val (c0, c1) = state.cells
        // The broken account shows a dot instead of S1, while the stale one gets S8; both are
        // dimmed, and the face's states collect S7 and S8 from the two cells.
        assertTrue(c0.brokenDot && c0.dim && StateId.S1 !in c0.states)
        assertTrue(StateId.S8 in c1.states && c1.dim && !c1.brokenDot)
        assertTrue(state.asOf!!.startsWith("As of "))
        assertEquals(setOf(StateId.S7, StateId.S8), state.states)
    }

    @Test
    fun messagesReplaceTheCells() {
        val ok = account("a", window(10.0, 4.0), window(5.0, 50.0))
        // With no accounts, the sign-in message and state S10 replace any cells.
        assertEquals(FaceMessage.SIGN_IN, FaceStates.of(input(Face.RING, emptyList())).message)
        assertEquals(setOf(StateId.S10), FaceStates.of(input(Face.RING, emptyList())).states)
        // A picked key that matches no account gives REMOVED.
        assertEquals(FaceMessage.REMOVED, FaceStates.of(input(Face.COUNTDOWN, listOf(ok), key = "gone")).message)
        assertEquals(FaceMessage.FREE, FaceStates.of(input(Face.RING, listOf(ok.copy(planUnsupported = true)))).message)
        // An account without data asks for sign-in while it needs re-authentication; with auth OK
        // it is only unavailable.
        val signedOut = account("b", null, null, auth = AuthState.REAUTH_NEEDED, data = false)
        assertEquals(FaceMessage.SIGN_IN, FaceStates.of(input(Face.RING, listOf(signedOut))).message)
        assertEquals(FaceMessage.UNAVAILABLE, FaceStates.of(input(Face.RING, listOf(signedOut.copy(authState = AuthState.OK)))).message)
        // The picked account is drawn; the strip draws four and counts the rest.
        val picked = FaceStates.of(input(Face.RING, listOf(ok, ok.copy(key = "c")), key = "c"))
        assertEquals(listOf("c"), picked.cells.map { it.key })
        // Six accounts give four cells plus an overflow of 6 − 4 = 2, and fresh accounts are not
        // dimmed.
        val strip = FaceStates.of(input(Face.STRIP, List(6) { ok.copy(key = "k$it") }))
        assertEquals(4, strip.cells.size)
        assertEquals(2, strip.overflow)
        assertFalse(strip.cells.any { it.dim })
    }
}

package com.dalvenor.claudeusage.data

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Pace math.
 *
 *   elapsedPct = 0..100 of the window elapsed; remaining = 100 − usedPct
 *   • usedPct ≥ 99.5       → SPENT
 *   • remaining ≤ 0        → +100
 *   • elapsed ≥ 100        → −100
 *   • else pace = (elapsedRemaining − remaining) / max(elapsedRemaining, remaining) × 100
 *   • |pace| ≤ 5            → "on pace"
 *     pace < −50            → "use it before reset"
 *     pace < −5             → "room to spare"
 *     pace > +50            → "nearly out"
 *     else                  → "slow down"
 *
 * A day counts as a fixed 24h. The allowance is:
 *   less than a day to reset → remaining % over the hours left
 *   else                     → remaining % per day until reset
 */
object Pace {
    private const val DAY_MS: Double = 86_400_000.0

    const val SPENT_PCT: Double = 99.5
    const val EDGE_EPSILON: Double = 1e-9

    // Null (unknown side) counts as not spent.
    fun isSpent(usedPct: Double?): Boolean = usedPct != null && usedPct >= SPENT_PCT

    fun pace(usedPct: Double, elapsedPct: Double): Double {
        val remaining = 100.0 - usedPct
        val elapsedRem = 100.0 - elapsedPct
        // Checked before the window end, so usage that has reached the limit reports +100 even
        // when the window is also over.
        if (remaining <= 0.0) return +100.0
        if (elapsedRem <= 0.0) return -100.0   // window already over
        // Dividing by the larger share keeps the result within −100..+100. For example, used 30
        // and elapsed 50 gives (50 − 70) / 70 × 100 ≈ −28.6, which is room to spare.
        return (elapsedRem - remaining) / maxOf(elapsedRem, remaining) * 100.0
    }

    enum class Band { SPENT, ON_PACE, ROOM_TO_SPARE, USE_BEFORE_RESET, SLOW_DOWN, NEARLY_OUT }

    fun band(usedPct: Double, elapsedPct: Double): Band {
        // This is tested before pace, so usage of 99.5 or more never falls into NEARLY_OUT.
        if (usedPct >= SPENT_PCT) return Band.SPENT
        val p = pace(usedPct, elapsedPct)
        // Order matters: ON_PACE takes ±5 first, and −50 must be tested before −5 or
        // USE_BEFORE_RESET is never reached.
        return when {
            abs(p) <= 5.0 -> Band.ON_PACE
            p < -50.0     -> Band.USE_BEFORE_RESET
            p <  -5.0     -> Band.ROOM_TO_SPARE
            p >  50.0     -> Band.NEARLY_OUT
            else          -> Band.SLOW_DOWN
        }
    }

    // Null-safe: no data on either side → no band.
    fun bandOrNull(usedPct: Double?, elapsedPct: Double?): Band? =
        if (usedPct == null || elapsedPct == null) null else band(usedPct, elapsedPct)

    /** Allowance of the remaining %: under a day to reset → the hours left, else a per-day rate.
     *  null when spent or when the reset is not in the future. */
    fun allowance(usedPct: Double, msUntilReset: Long): Allowance? {
        if (usedPct >= SPENT_PCT) return null
        if (msUntilReset <= 0L) return null
        val remaining = 100.0 - usedPct
        val ms = msUntilReset.toDouble()
        if (ms < DAY_MS) return Allowance.Hours(remaining, msUntilReset)
        // Here ms is at least one day, so the divisor is at least 1. For example, 60% remaining
        // with 3 days left gives 20 per day.
        return Allowance.PerDay(remaining / (ms / DAY_MS))
    }

    sealed interface Allowance {
        data class Hours(val pctLeft: Double, val msLeft: Long) : Allowance
        data class PerDay(val pctPerDay: Double) : Allowance
    }

    /**
     * The session is binding when:
     *   • the session is known;
     *   • the week is not spent;
     *   • AND the session is above 90% or its history says it hits the limit before its reset.
     */
    fun sessionBinding(sessionPct: Double?, weeklyPct: Double?, sessionHitsLimitBeforeReset: Boolean): Boolean {
        if (sessionPct == null) return false
        // The week is checked before the session, so a spent week overrides even a session above
        // 90%.
        if (isSpent(weeklyPct)) return false   // week spent: the week is the limit
        return sessionPct > 90.0 || sessionHitsLimitBeforeReset
    }

    /** The mark coincides with the bar ⇔ |elapsed − used| < 1%; EDGE_EPSILON absorbs float noise. */
    fun onMark(usedPct: Double, elapsedPct: Double): Boolean = abs(elapsedPct - usedPct) + EDGE_EPSILON < 1.0

    /** Signed whole % — mark (elapsed) vs bar (used): negative when used more than elapsed,
     *  positive when elapsed more than used; the magnitude is floored. null = no data OR SPENT. */
    fun vsPace(usedPct: Double?, elapsedPct: Double?): Int? {
        if (usedPct == null || elapsedPct == null || isSpent(usedPct)) return null
        val d = elapsedPct - usedPct
        // EDGE_EPSILON lets a difference like 2.9999999999 floor to 3 rather than 2.
        val floored = floor(abs(d) + EDGE_EPSILON).toInt()
        return if (d < 0) -floored else floored
    }

    /** Where the bar sits on the window's time axis relative to now: the moment at which the elapsed
     *  share equals the used share. null = no data OR SPENT. */
    sealed interface MarkTime {
        /** The bar is on the mark (see [onMark]). */
        data object On : MarkTime
        /** The bar's moment lies in the past, [agoMs] before now. */
        data class Under(val agoMs: Long) : MarkTime
        /** The bar's moment lies in the future: at [atMs], [inMs] from now. */
        data class Over(val atMs: Long, val inMs: Long) : MarkTime
    }

    fun markTime(usedPct: Double?, msUntilReset: Long?, windowLengthMs: Long, nowMs: Long): MarkTime? {
        if (usedPct == null || msUntilReset == null || windowLengthMs <= 0L || isSpent(usedPct)) return null
        // Clamped because msUntilReset may exceed the window length or be negative.
        val elapsedPct = (100.0 * (windowLengthMs - msUntilReset) / windowLengthMs).coerceIn(0.0, 100.0)
        if (onMark(usedPct, elapsedPct)) return MarkTime.On
        // The window start (now + untilReset − length) plus the used share of the length. For
        // example, with a 100h window, 40h to reset and 30% used: start is now − 60h, so ts is now
        // − 30h and the result is Under(30h).
        val ts = nowMs + msUntilReset - windowLengthMs + ((usedPct / 100.0) * windowLengthMs).roundToLong()
        return if (usedPct > elapsedPct) MarkTime.Over(ts, ts - nowMs) else MarkTime.Under(nowMs - ts)
    }
}

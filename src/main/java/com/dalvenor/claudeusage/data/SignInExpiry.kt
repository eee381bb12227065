package com.dalvenor.claudeusage.data

/**
 * When the stored credentials stop working long-term (the refresh-token
 * expiry), and the [line] the UI shows for it. Dead renewal (re-auth needed)
 * gets what an expired token can still reveal: how long the sign-in actually
 * held and whether it died considerably earlier than estimated.
 */
object SignInExpiry {
    /** <= 3 days away reads as "expires soon". */
    const val SOON_MS = 3 * 24 * 3_600_000L

    /** An expiry earlier than the estimate by more than this, with a dead
     *  renewal behind it, reads as "considerably earlier than estimated". */
    const val MATERIALLY_EARLY_MS = 2 * 24 * 3_600_000L

    /**
     * A fixed 24-hour day used to round daysObserved, ignoring time zones and daylight saving.
     */
    const val DAY_MS = 24 * 3_600_000L

    sealed interface Line {
        /** A known, exact future expiry. */
        data class Exact(val expiresAt: Long) : Line

        /** An estimated future expiry. */
        data class Estimated(val expiresAt: Long) : Line

        /** Re-auth needed, so no future expiry exists to show; the sign-in as
         *  it actually went instead. [daysObserved] null = no usable sign-in
         *  record for the stored token. */
        data class RenewalDead(
            val daysObserved: Long?,
            val earlierThanEstimate: Boolean,
        ) : Line

        /** No known refresh-token expiry — no sign-in line at all. */
        data object None : Line
    }

    /**
     * The credentials' sign-in line, in precedence order:
     * 1. **Dead renewal** (re-auth needed, estimate only) — no future expiry
     *    is shown; instead [Line.RenewalDead.daysObserved] is the time from
     *    sign-in to [deadAt] in whole days, rounded half up; null when the
     *    sign-in time is unknown or after [deadAt]. The line is marked earlier
     *    than estimated when the estimate lay more than [MATERIALLY_EARLY_MS]
     *    beyond [deadAt].
     * 2. **Estimated** or **exact**, whichever the expiry is, when it is
     *    still in the future.
     * 3. [Line.None] otherwise.
     */
    fun line(
        authState: AuthState,
        estimated: Boolean,
        refreshExpiresAt: Long,
        signInAt: Long,
        deadAt: Long,
        now: Long,
    ): Line = when {
        // Checked first, so a dead estimated renewal never shows a countdown, even while its
        // estimate is still in the future. Days round half up: 60 hours gives 3, 57 hours gives 2.
        authState == AuthState.REAUTH_NEEDED && estimated -> Line.RenewalDead(
            daysObserved = if (signInAt in 1..deadAt) {
                (deadAt - signInAt + DAY_MS / 2) / DAY_MS
            } else {
                // A signInAt of 0 or less means no record; one after deadAt would give a negative
                // span.
                null
            },
            earlierThanEstimate = refreshExpiresAt > 0 &&
                refreshExpiresAt - deadAt > MATERIALLY_EARLY_MS,
        )
        // Strictly after now, so an expiry equal to now gives None. An exact expiry under
        // REAUTH_NEEDED still lands here.
        refreshExpiresAt > now ->
            if (estimated) Line.Estimated(refreshExpiresAt) else Line.Exact(refreshExpiresAt)
        else -> Line.None
    }

    /** Within [SOON_MS] of expiry — true for an expired token too. [Line.RenewalDead]
     *  is false: its renewal is dead, so no countdown can exist. */
    fun expiresSoon(line: Line, now: Long): Boolean = when (line) {
        is Line.Exact -> line.expiresAt - now <= SOON_MS
        is Line.Estimated -> line.expiresAt - now <= SOON_MS
        is Line.RenewalDead, Line.None -> false
    }
}

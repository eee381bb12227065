package com.dalvenor.claudeusage.data

data class SpendCredits(
    val usedMinor: Long,
    val limitMinor: Long?,
    val exponent: Int,
    val currency: String,
    val serverSeverity: String?,
    /** Usable balance in minor units. Null when the response doesn't report it. */
    val balanceMinor: Long? = null,
    /** True when spend is uncapped. */
    val unlimited: Boolean = false,
) {
    /**
     * A null, zero or negative limit all count as no limit.
     */
    val hasLimit: Boolean get() = (limitMinor ?: 0L) > 0L

    /**
     * True when there is a spend figure worth rendering: a configured limit,
     * any spend, or a usable balance. Unlimited accounts never report.
     */
    val isReportable: Boolean get() = !unlimited && (hasLimit || usedMinor > 0 || (balanceMinor ?: 0L) > 0L)

    /**
     * 0–100 where 100 = the monthly limit is used up. Null when no positive
     * limit is configured, so dividing by it can't yield ∞/NaN.
     */
    val percent: Double?
        get() {
            val limit = limitMinor?.takeIf { it > 0 } ?: return null
            // This can exceed 100 when spend passes the limit, e.g. 6200 used of 5000 gives 124.0.
            return usedMinor * 100.0 / limit
        }

    /**
     * Rounds half up, e.g. 66.5 shows as 67.
     */
    val percentDisplay: Int? get() = percent?.let { Math.round(it).toInt() }

    val remainingMinor: Long?
        get() {
            val limit = limitMinor?.takeIf { it > 0 } ?: return null
            // Overspend reads as nothing left rather than a negative figure, e.g. 5000 − 6200
            // gives 0.
            return (limit - usedMinor).coerceAtLeast(0)
        }

    /**
     * The figure that actually bounds what you can still spend: the tighter of
     * [remainingMinor] and the balance. Null only when neither is reported.
     */
    val bindingRemainingMinor: Long?
        get() {
            // A negative balance is treated as zero, so it still bounds the minimum.
            val balanceCeil = balanceMinor?.coerceAtLeast(0L)
            val limitRemaining = remainingMinor
            return when {
                balanceCeil == null -> limitRemaining
                limitRemaining == null -> balanceCeil
                else -> minOf(limitRemaining, balanceCeil)
            }
        }
}

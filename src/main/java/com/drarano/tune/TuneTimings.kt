package com.drarano.tune

/**
 * The campaign's timing allowances.
 */
object TuneTimings {
    /**
     * A plan of M candidates gets one lift deadline per candidate.
     */
    fun planDeadlineMs(m: Int): Long {
        // A negative count is rejected outright rather than yielding a negative deadline.
        require(m >= 0) { "M is a count of candidates, got $m" }
        // m is widened to Long before multiplying; M = 3 gives 48,000 ms, and M = 0 gives zero, so
        // no candidate may start.
        return m * LIFT_DEADLINE_MS
    }

    /** One lift deadline. */
    const val STOCK_DEADLINE_MS = 16_000L

    /** The deadline of one candidate lift. */
    const val LIFT_DEADLINE_MS = 16_000L

    /**
     * Measured from when the first candidate lift began — a candidate may
     * start only while the plan deadline has not run out.
     */
    fun mayStartCandidateLift(elapsedSinceFirstCandidateLiftMs: Long, m: Int): Boolean =
        elapsedSinceFirstCandidateLiftMs < planDeadlineMs(m)

    const val READINESS_CEILING_MS = 10_000L

    const val HANDSHAKE_WINDOW_MS = 6_000L

    /** How long an observed handshake counts as fresh. */
    const val FRESH_HANDSHAKE_MS = 180_000L
}

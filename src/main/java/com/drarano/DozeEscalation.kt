package com.drarano

/**
 * Screen-off escalation policy. The decision is a pure function of plain
 * inputs.
 *
 * A tick only ESCALATES after STREAK_TO_ESCALATE consecutive dead ticks,
 * with budget left, enough spacing since the last escalation, a saved
 * intent and a physical network present.
 */
object DozeEscalation {

    const val STREAK_TO_ESCALATE = 4
    const val MAX_PER_DROP = 3
    const val MIN_INTERVAL_MS = 15L * 60_000L

    /** Structured hold reasons. */
    const val HOLD_STREAK_TOO_SHORT = "streak_too_short"
    const val HOLD_BUDGET_SPENT = "budget_spent"
    const val HOLD_RATE_LIMITED = "rate_limited"
    const val HOLD_NO_SAVED_INTENT = "no_saved_intent"
    const val HOLD_NO_PHYSICAL_NETWORK = "no_physical_network"

    sealed interface Verdict {
        object Escalate : Verdict
        data class Hold(val reason: String) : Verdict
    }

    /**
     * [physicalNetworkPresent] is lazy: it is only evaluated once every
     * cheaper gate has already passed.
     */
    fun decide(
        deadStreak: Int,
        escalationsUsed: Int,
        msSinceLastEscalation: Long,
        hasSavedIntent: Boolean,
        physicalNetworkPresent: () -> Boolean,
    ): Verdict {
        // Gates run cheapest first, and the first failure sets the reason. Streak 2 with the
        // budget spent reports streak_too_short.
        if (deadStreak < STREAK_TO_ESCALATE) return Verdict.Hold(HOLD_STREAK_TOO_SHORT)
        if (escalationsUsed >= MAX_PER_DROP) return Verdict.Hold(HOLD_BUDGET_SPENT)
        // Any value under 900 000 ms holds, even with no prior escalation.
        if (msSinceLastEscalation < MIN_INTERVAL_MS) return Verdict.Hold(HOLD_RATE_LIMITED)
        if (!hasSavedIntent) return Verdict.Hold(HOLD_NO_SAVED_INTENT)
        // The only call of the lambda, reached after every other gate has passed.
        if (!physicalNetworkPresent()) return Verdict.Hold(HOLD_NO_PHYSICAL_NETWORK)
        return Verdict.Escalate
    }

    /**
     * True while the per-drop escalation budget is not yet spent.
     */
    fun tightenRecheck(escalationsUsed: Int): Boolean =
        escalationsUsed < MAX_PER_DROP
}

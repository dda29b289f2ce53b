package com.drarano.tune

/**
 * Classification of one lift end. Only a real handshake (SUCCESS) crowns a candidate.
 */
object TuneOutcome {

    /**
     * The first matching branch decides, so a handshake outranks failFast and failFast outranks
     * coverNotBuilt. A ready core with a named failure, or without a whole-window read, falls to
     * TECHNICAL.
     */
    fun classify(o: LiftObservation): TuneOutcomeClass = when {
        // A real handshake inside the window.
        o.handshakeInWindow -> TuneOutcomeClass.SUCCESS
        // A confirmed fast denial.
        o.failFast != null -> TuneOutcomeClass.FAIL_FAST
        // The cover was not built: not evidence about the candidate.
        o.coverNotBuilt -> TuneOutcomeClass.COVER_NOT_BUILT
        // The core was not ready and no failure was named: technical noise.
        o.coreReady.not() && o.namedFailure.not() -> TuneOutcomeClass.TRANSIENT
        // A working core, no named failure, and facts read over the whole window.
        o.coreReady && o.namedFailure.not() && o.factReadWholeWindow ->
            TuneOutcomeClass.HONEST_FAIL
        // Everything else.
        else -> TuneOutcomeClass.TECHNICAL
    }
}

package com.drarano.tune

/**
 * Receives the outcome of each lift.
 */
fun interface TuneLiftObserver {
    /**
     * Takes a full TuneLiftOutcome, not the TuneOutcomeClass that LiftEnded carries.
     */
    fun onLiftOutcome(outcome: TuneLiftOutcome)
}

package com.drarano.tune

/**
 * Events consumed by the tuning reducer.
 */
sealed interface TuneEvent {
    /** Result of reading the user-edit predicate. */
    data class EditPredicateRead(val edited: Boolean) : TuneEvent

    /** Result of the winner write. */
    data class WriteDone(val written: Boolean) : TuneEvent

    /**
     * Carries no flag, unlike EditPredicateRead; arrival alone signals an edit.
     */
    data object Edited : TuneEvent

    data object TargetDeleted : TuneEvent

    /**
     * Carries the same command type that ExecuteCommand hands to the shell.
     */
    data class Preempt(val command: TuneCommand) : TuneEvent

    /** A lift numbered [seq] finished with [outcome]. */
    data class LiftEnded(
        val seq: Int,
        val outcome: TuneOutcomeClass,
        val failFast: FailFastCause? = null,
        /** Whether the network was absent when this outcome was observed. */
        val networkAbsent: Boolean = false,
    ) : TuneEvent

    /** The VPN was revoked. */
    data object VpnRevoked : TuneEvent

    /**
     * Not tied to one lift, unlike LiftEnded.networkAbsent.
     */
    data object Offline : TuneEvent

    data object Cancel : TuneEvent
}

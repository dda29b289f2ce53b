package com.drarano.tune

/**
 * Effects emitted by the tuning reducer for the shell to execute.
 */
sealed interface TuneEffect {
    /** Starts lift number [seq] for [candidate] within [set]; [retry] marks a repeated attempt. */
    data class StartLift(
        val seq: Int,
        val candidate: TuneCandidate?,
        val set: TuneSet,
        val retry: Boolean,
    ) : TuneEffect

    /**
     * Hands [command] to the shell; unlike StartLift it carries no seq.
     */
    data class ExecuteCommand(val command: TuneCommand) : TuneEffect
    data object ApplyDeletion : TuneEffect
    /**
     * Its result is reported back as TuneEvent.EditPredicateRead.
     */
    data object ReadEditPredicate : TuneEffect

    /** Persists the winning [candidate]. */
    data class WriteWinner(val candidate: TuneCandidate) : TuneEffect

    /**
     * Verdict fact carrying its own counts (`k`, `m`) and [winner]; [failFast] holds the
     * fail-fast cause, if any.
     */
    data class Verdict(
        val row: TuneVerdictRow,
        val k: Int,
        val m: Int,
        val snapshotEdited: Boolean,
        val targetDeleted: Boolean,
        val winner: TuneCandidate?,
        val failFast: FailFastCause?,
    ) : TuneEffect
}

package com.drarano.tune

/**
 * The Tune session as a value machine. Every asynchronous fact enters as a [TuneEvent],
 * every side effect leaves as a [TuneEffect]. The verdict is selected from the final
 * [VerdictFacts] when the work ends.
 *
 * Emission rules:
 * - after the verdict, [TuneEvent.TargetDeleted] only marks the target deleted and emits
 *   [TuneEffect.ApplyDeletion], at most once;
 * - commands received after the commit execute after the verdict in arrival order,
 *   followed by `ApplyDeletion` when the target was deleted;
 * - a `LiftEnded` whose seq is not the current one is ignored.
 */
class TuneMachine(
    private val stock: TuneSet,
    private val plan: List<TuneCandidate>,
) {
    /**
     * Phases go NOT_STARTED, STOCK, PLAN, then AWAIT_EDIT_READ or AWAIT_WRITE, then DONE. STOCK
     * and PLAN may jump straight to DONE.
     */
    private enum class Phase { NOT_STARTED, STOCK, PLAN, AWAIT_EDIT_READ, AWAIT_WRITE, DONE }

    private var phase: Phase = Phase.NOT_STARTED
    /**
     * Every StartLift takes a fresh seq, starting at 1. Only the last one issued is current for
     * LiftEnded.
     */
    private var seq = 0
    /**
     * This is set by the first candidate lift, not the stock lift. Retries and later candidates
     * never reset it.
     */
    private var firstCandidateStartMs: Long? = null

    /**
     * Starting at -1 makes the first next() lift plan index 0.
     */
    private var currentIndex = -1
    private var currentIsRetry = false

    private var winner: TuneCandidate? = null
    private var commitSite: CommitSite? = null

    private var honestFailures = 0
    private var edited = false
    private var deleted = false
    private var deletionApplied = false
    private var revokedAfterCommit = false
    /**
     * This is false when an edit was seen before a candidate commit. Then ReadEditPredicate
     * replaces the write, and WriteDone can never count as written.
     */
    private var writeIssued = false
    /**
     * A deletion during the write stops a later WriteDone from counting as written.
     */
    private var deletedBeforeWriteDone = false

    // Commands that arrive after the commit; they execute after the verdict.
    private val pendingCommands = mutableListOf<TuneCommand>()

    private val m get() = plan.size

    val finished: Boolean get() = phase == Phase.DONE

    fun start(): List<TuneEffect> {
        // Starting is allowed once; a second call throws rather than re-running the stock lift.
        check(phase == Phase.NOT_STARTED) { "the work has already started" }
        phase = Phase.STOCK
        return listOf(TuneEffect.StartLift(++seq, null, stock, false))
    }

    fun on(event: TuneEvent, nowMs: Long): List<TuneEffect> = when (phase) {
        Phase.NOT_STARTED -> error("event $event before start()")
        Phase.DONE -> afterVerdict(event)
        Phase.STOCK, Phase.PLAN -> beforeCommit(event, nowMs)
        Phase.AWAIT_EDIT_READ, Phase.AWAIT_WRITE -> afterCommit(event)
    }

    // --- lift phase -------------------------------------------------------------------

    private fun beforeCommit(event: TuneEvent, nowMs: Long): List<TuneEffect> = when (event) {
        is TuneEvent.LiftEnded -> {
            // The end of any earlier lift, such as the one replaced by a retry, is dropped.
            if (event.seq != seq) emptyList() // stale lift end
            else liftEnded(event, nowMs)
        }

        TuneEvent.Cancel -> end(EarlyEnd.INTERRUPTED)

        is TuneEvent.Preempt -> end(EarlyEnd.INTERRUPTED) + TuneEffect.ExecuteCommand(event.command)

        TuneEvent.VpnRevoked -> end(EarlyEnd.INTERRUPTED)

        TuneEvent.Offline -> end(EarlyEnd.OFFLINE)

        TuneEvent.Edited -> {
            edited = true
            emptyList()
        }

        TuneEvent.TargetDeleted -> {
            deleted = true
            // No row is stored before the commit, so end() will not apply the deletion; it is
            // added here.
            end(EarlyEnd.INTERRUPTED) + applyDeletionOnce()
        }

        is TuneEvent.EditPredicateRead, is TuneEvent.WriteDone -> emptyList()
    }

    private fun liftEnded(ended: TuneEvent.LiftEnded, nowMs: Long): List<TuneEffect> {
        val onStock = phase == Phase.STOCK
        return when (ended.outcome) {
            TuneOutcomeClass.SUCCESS -> commit(onStock)

            TuneOutcomeClass.FAIL_FAST -> end(EarlyEnd.FAIL_FAST, failFast = ended.failFast)

            TuneOutcomeClass.TECHNICAL -> end(EarlyEnd.TECHNICAL)

            TuneOutcomeClass.HONEST_FAIL -> {
                // The stock lift never counts, and neither does a candidate lift that ended with
                // the network absent.
                if (!onStock && !ended.networkAbsent) honestFailures++
                next(nowMs)
            }

            TuneOutcomeClass.COVER_NOT_BUILT -> next(nowMs)

            // A TRANSIENT candidate is retried once at the same index. A second TRANSIENT, or one
            // on stock, moves on.
            TuneOutcomeClass.TRANSIENT ->
                if (!onStock && !currentIsRetry) lift(currentIndex, retry = true, nowMs)
                else next(nowMs)
        }
    }

    /** Move to the next plan item; exhausting the plan is the end of the work. */
    private fun next(nowMs: Long): List<TuneEffect> {
        // This also leaves STOCK, so every later lift counts as a candidate lift.
        phase = Phase.PLAN
        val i = currentIndex + 1
        // With an empty plan, a failing stock lift ends here with no early reason.
        return if (i >= plan.size) end() else lift(i, retry = false, nowMs)
    }

    private fun lift(index: Int, retry: Boolean, nowMs: Long): List<TuneEffect> {
        // Elapsed time runs from the first candidate lift. If it started at 10_000 and now is
        // 25_000, 15_000 is checked against m. An exhausted budget ends as TECHNICAL.
        val started = firstCandidateStartMs ?: nowMs.also { firstCandidateStartMs = it }
        if (!TuneTimings.mayStartCandidateLift(nowMs - started, m)) return end(EarlyEnd.TECHNICAL)
        currentIndex = index
        currentIsRetry = retry
        val candidate = plan[index]
        return listOf(TuneEffect.StartLift(++seq, candidate, candidate.set, retry))
    }

    private fun commit(onStock: Boolean): List<TuneEffect> {
        // A stock commit writes nothing and only reads the edit predicate. A candidate commit
        // writes unless an edit was already seen.
        return if (onStock) {
            commitSite = CommitSite.STOCK
            phase = Phase.AWAIT_EDIT_READ
            listOf(TuneEffect.ReadEditPredicate)
        } else {
            val candidate = plan[currentIndex]
            winner = candidate
            commitSite = CommitSite.CANDIDATE
            phase = Phase.AWAIT_WRITE
            writeIssued = !edited
            if (writeIssued) listOf(TuneEffect.WriteWinner(candidate)) else listOf(TuneEffect.ReadEditPredicate)
        }
    }

    // --- commit lifecycle -------------------------------------------------------------

    private fun afterCommit(event: TuneEvent): List<TuneEffect> = when (event) {
        // The work already committed; further lift ends are ignored.
        is TuneEvent.LiftEnded -> emptyList()

        // Cancel is ignored once committed.
        TuneEvent.Cancel -> emptyList()

        // Deferred until the verdict.
        is TuneEvent.Preempt -> {
            pendingCommands.add(event.command)
            emptyList()
        }

        // The commit stands; the revocation is reported in the verdict facts.
        TuneEvent.VpnRevoked -> {
            revokedAfterCommit = true
            emptyList()
        }

        // Going offline no longer matters after the commit.
        TuneEvent.Offline -> emptyList()

        TuneEvent.Edited -> {
            edited = true
            emptyList()
        }

        TuneEvent.TargetDeleted -> {
            deleted = true
            // Only AWAIT_WRITE can have a write in flight.
            if (phase == Phase.AWAIT_WRITE) deletedBeforeWriteDone = true
            emptyList()
        }

        is TuneEvent.EditPredicateRead -> when {
            phase == Phase.AWAIT_EDIT_READ -> {
                if (event.edited) edited = true
                end()
            }
            // When a write was issued, the read is ignored and WriteDone ends the work instead.
            phase == Phase.AWAIT_WRITE && !writeIssued -> {
                // No write was issued: the read replaces it.
                if (event.edited) edited = true
                end()
            }
            else -> emptyList()
        }

        is TuneEvent.WriteDone -> {
            // In AWAIT_EDIT_READ no write was issued, so a WriteDone is ignored.
            if (phase != Phase.AWAIT_WRITE) emptyList()
            else end(writeWritten = writeIssued && event.written && !deletedBeforeWriteDone)
        }
    }

    // --- verdict ----------------------------------------------------------------------

    private fun end(
        early: EarlyEnd? = null,
        failFast: FailFastCause? = null,
        writeWritten: Boolean = false,
    ): List<TuneEffect> {
        val site = commitSite
        val verdict = TuneVerdict.select(
            VerdictFacts(
                site,
                revokedAfterCommit,
                edited,
                writeWritten,
                early,
                honestFailures,
                m,
            ),
        )
        // A row exists only after a commit. Before it, Preempt commands run at once and deletions
        // are applied directly.
        val storedRow = site != null
        phase = Phase.DONE
        val effects = mutableListOf<TuneEffect>(
            TuneEffect.Verdict(
                verdict,
                honestFailures,
                m,
                edited,
                deleted,
                winner,
                failFast,
            ),
        )
        if (storedRow) {
            // Commands received after the commit execute in arrival order, then a deletion
            // that arrived meanwhile is applied.
            pendingCommands.forEach { effects.add(TuneEffect.ExecuteCommand(it)) }
            if (deleted) effects.addAll(applyDeletionOnce())
        }
        return effects
    }

    // --- post-verdict -----------------------------------------------------------------

    private fun afterVerdict(event: TuneEvent): List<TuneEffect> = when (event) {
        // The verdict stands; only the deletion is applied, once.
        TuneEvent.TargetDeleted -> {
            deleted = true
            applyDeletionOnce()
        }

        // Everything else is ignored after the verdict.
        else -> emptyList()
    }

    /**
     * This is shared by the pre-commit, verdict and post-verdict paths. The flag keeps
     * ApplyDeletion to one emission across all of them.
     */
    private fun applyDeletionOnce(): List<TuneEffect> {
        if (deletionApplied) return emptyList()
        deletionApplied = true
        return listOf(TuneEffect.ApplyDeletion)
    }
}

package com.drarano.tune

import com.drarano.MihomoConfig
import com.drarano.MihomoLib
import com.drarano.db.ConfigSnapshot
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.MaskingCarrierProducer
import com.drarano.engine.MihomoLaunchDocument
import com.drarano.engine.ShareSuppression
import com.drarano.masking.MaskingApplicability
import com.drarano.parsing.AwgToMihomoConverter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the lifetime of one auto-tune work.
 *
 * Decisions live in [TuneMachine] / [TuneLiftOutcomeClassifier]; the host
 * executes their effects.
 *
 * Reentrancy:
 *
 *  * [running] may be read from any thread; [cancel] and [observe] may be
 *    called from any thread. Mutable work state is only touched on
 *    [TuneQueue]'s worker.
 *  * Callbacks coming back from lifts are *posted* to the queue, never
 *    invoked inline.
 *  * A generation guard (`workId`) plus the current-lift check makes a
 *    callback for a stale or ended lift a no-op.
 */
class TuneWorkHost(
    private val ports: TuneWorkPorts,
    private val store: TuneStore,
    private val clock: TuneClock,
    private val queue: TuneQueue,
) {

    enum class StartAnswer { STARTED, WORK_RUNNING, TEST_RUNNING }

    private val active = AtomicBoolean(false)
    private var workId = 0L

    private var snapshot: ConfigSnapshot? = null
    private var targetTag = ""
    private var endpointHost = ""
    private var planSize = 0
    private var liftsIssued = 0

    private var deletionWatch: TuneCancellable? = null
    private var networkWatch: TuneNetworkWatch? = null
    private var machine: TuneMachine? = null
    private var lift: LiftState? = null

    private var deletionSeen = false

    /** The lift snapshot handed to [start]; every lift of the work uses it. */
    @Volatile
    var workLiftSnapshot: LiftSnapshot? = null
        private set

    /** The work's suppression bucket, shared across its lifts; cleared on [start]. */
    @Volatile
    var workShareSuppression: ShareSuppression? = null
        private set

    val running: Boolean get() = active.get()

    /**
     * Admits a tune request:
     *   - [StartAnswer.TEST_RUNNING] when a test is running
     *   - [StartAnswer.WORK_RUNNING] when a work is already in progress
     *   - [StartAnswer.STARTED]  admitted; the precheck runs on the queue
     *
     * When the precheck refuses the entry, a `tune.start_refused` journal
     * line is written and the work releases its busy flag.
     */
    fun start(entryId: Long, liftSnapshot: LiftSnapshot): StartAnswer {
        if (ports.testRunning()) return StartAnswer.TEST_RUNNING
        // Checked before the busy flag is claimed, so a refusal because of a running test leaves
        // `active` untouched. The compare-and-set admits exactly one caller while a work holds the
        // flag.
        if (!active.compareAndSet(false, true)) return StartAnswer.WORK_RUNNING
        workLiftSnapshot = liftSnapshot
        // Each work starts with no suppression bucket.
        workShareSuppression = null
        queue.post { begin(entryId) }
        return StartAnswer.STARTED
    }

    fun cancel(): Boolean = observe(TuneEvent.Cancel)

    /** Feeds an external fact; no-op when no work is running. */
    fun observe(event: TuneEvent): Boolean {
        if (!active.get()) return false
        queue.post { feed(event) }
        return true
    }

    // ----- queue side: begin -----------------------------------------

    private fun begin(entryId: Long) {
        // Bumped first on every begin. Lift states from an earlier work carry the old id, so
        // [current] rejects their posted callbacks.
        workId++
        val taken = try {
            store.snapshot(entryId)
        } catch (expected: Throwable) {
            // A failing snapshot read is treated like a missing entry and refused with reason
            // `no_entry`.
            null
        }
        // Precheck: applicability via the single shared predicate.
        if (taken == null || !MaskingApplicability.isApplicable(taken.entry)) {
            ports.journal(
                TuneJournalLine(
                    "tune.start_refused",
                    listOf(
                        "entry_id" to entryId,
                        "reason" to (if (taken == null) "no_entry" else "not_applicable")
                    )
                )
            )
            // Without this reset, a refused precheck would leave the host busy and every later
            // start would answer WORK_RUNNING.
            active.set(false)
            ports.startRefused()
            return
        }
        snapshot = taken
        deletionWatch?.cancel()
        deletionSeen = false
        // The watch callback only posts, so [checkDeleted] runs on the worker like all other state
        // changes.
        deletionWatch = store.watch { queue.post { checkDeleted(entryId) } }

        networkWatch?.stop()
        networkWatch = ports.networkSource()?.let { source ->
            TuneNetworkWatch(source, queue, clock) { feed(TuneEvent.Offline) }.also {
                it.start()
            }
        }
        // Release any supervised tunnel up front.
        ports.dropSupervision()

        val outcome = MihomoLaunchDocument.forEntry(taken.entry)
        document = outcome
        val yaml = (outcome as? MihomoLaunchDocument.Outcome.Document)?.yaml
        // Stays empty when no document was produced or the document has zero or several `wg`
        // outbounds.
        targetTag = yaml?.let(::targetTagOf) ?: ""
        // The endpoint host handed to the outcome classifier.
        endpointHost = yaml?.let {
            // A host that can't be extracted becomes an empty string rather than failing the work.
            runCatching { MihomoConfig.extractServerHost(it) }.getOrNull()
        } ?: ""

        val stock = TuneSet.stockOf(taken.entry)
        val plan = TunePlan.build(
            stock,
            AwgToMihomoConverter.hasIPackets(taken.entry.rawContent),
        )
        machine = TuneMachine(stock, plan)
        planSize = plan.size
        liftsIssued = 0
        ports.journal(TuneTexts.journalStart(taken.entry, plan.size))

        drive(machine!!.start())
    }

    // ----- queue side: event feed -------------------------------------

    private fun feed(event: TuneEvent) {
        val m = machine
        // A preempt with no live machine executes its command directly.
        if (event is TuneEvent.Preempt && (m == null || m.finished)) {
            ports.afterVerdict(TuneEffect.ExecuteCommand(event.command))
            return
        }
        val local = m ?: return
        drive(local.on(event, clock.nowMs()))
    }

    private fun checkDeleted(entryId: Long) {
        if (deletionSeen) return
        val snap = snapshot ?: return
        // Ignores a watch post whose entry no longer matches the snapshot held by the host.
        if (snap.entry?.id != entryId) return
        val stillThere = try {
            store.exists(entryId)
        } catch (expected: Throwable) {
            // A failing existence check counts as still present, so an I/O error never reports the
            // target as deleted.
            true
        }
        if (stillThere) return
        // Set before feeding, so further watch posts already queued return at the first line.
        deletionSeen = true
        deletionWatch?.cancel()
        deletionWatch = null
        feed(TuneEvent.TargetDeleted)
    }

    // ----- queue side: effects ----------------------------------------

    private fun drive(effects: List<TuneEffect>) {
        effects.forEach { effect ->
            when (effect) {
                is TuneEffect.StartLift -> startLift(effect)
                TuneEffect.ReadEditPredicate -> {
                    val snap = snapshot ?: return@forEach
                    val edited = try {
                        store.edited(snap)
                    } catch (expected: Throwable) {
                        // Fail closed: assume edited (no overwrite).
                        true
                    }
                    // Posted rather than fed inline, so the rest of this effect list runs before
                    // the machine reacts.
                    queue.post { feed(TuneEvent.EditPredicateRead(edited)) }
                }
                is TuneEffect.WriteWinner -> {
                    val snap = snapshot ?: return@forEach
                    TuneCheckpoint.reached(TuneCheckpoint.Point.BEFORE_WINNER_WRITE)
                    val ok = try {
                        store.writeWinner(snap, effect.candidate.set)
                    } catch (expected: Throwable) {
                        false
                    }
                    TuneCheckpoint.reached(TuneCheckpoint.Point.AFTER_WINNER_WRITE)
                    ports.journal(TuneTexts.journalWrite(ok))
                    queue.post { feed(TuneEvent.WriteDone(ok)) }
                }
                is TuneEffect.Verdict -> {
                    // Stop the current lift and every watch before the
                    // verdict is handed off.
                    endLiftTimers()
                    networkWatch?.stop()
                    networkWatch = null
                    deletionWatch?.cancel()
                    deletionWatch = null
                    ports.journal(TuneTexts.journalVerdict(effect))
                    // Clear `active` BEFORE the hand-off, so whatever the
                    // verdict triggers sees no work.
                    active.set(false)
                    snapshot?.let { ports.verdict(effect, it) }
                }
                is TuneEffect.ExecuteCommand,
                TuneEffect.ApplyDeletion -> ports.afterVerdict(effect)
            }
        }
    }

    private fun startLift(effect: TuneEffect.StartLift) {
        val snap = snapshot ?: return
        val doc = document ?: return
        // Retires the previous lift, so its late callbacks fail the [current] check.
        endLiftTimers()
        // A quiet gap precedes every lift after the first, and the first
        // one too when the engine is already up.
        if (liftsIssued > 0 || ports.engineUp()) ports.quietGap()
        liftsIssued++
        ports.progress(TuneTexts.progressFor(effect, planSize).joinToString("\n"))

        // Captures the current work id; [current] compares it on every callback.
        val state = LiftState(workId, effect, clock.nowMs())
        lift = state

        val work = TuneLiftWork(
            snap.entry,
            effect.candidate?.set,
            endpointHost,
            targetTag,
            checkNotNull(workLiftSnapshot) {
                "работа без снимка подъёма: start не принимал её"
            },
            { queue.post { onReady(state) } },
            TuneLiftObserver { outcome ->
                queue.post { onOutcome(state, outcome) }
            },
        )
        // Carry the work's suppression bucket into this lift, and keep
        // whatever bucket the lift creates for the next one.
        work.shareSuppression = workShareSuppression
        // The bucket a lift creates becomes the one the next lift of this work receives.
        work.onShareSuppressed = { workShareSuppression = it }
        state.work = work
        // Readiness deadline: 10 s after the lift starts.
        state.readinessTimer = queue.schedule(TuneTimings.READINESS_CEILING_MS) {
            // Cancelled by [onReady] and on every lift exit, so expiry only fires for a lift that
            // never became ready.
            if (current(state)?.readyAtMs == null) work.deliver(LiftSource.ReadinessExpired)
        }
        ports.lift(effect.seq, work, doc)
    }

    /**
     * Null when the lift was superseded by a newer one, belongs to an earlier work, or has already
     * ended.
     */
    private fun current(state: LiftState): LiftState? =
        if (lift !== state || state.workId != workId || state.ended) null else state

    /** Readiness signal from the lift's work; opens the handshake window. */
    private fun onReady(state: LiftState) {
        val current = current(state) ?: return
        // A duplicate readiness signal must not restart the window.
        if (current.readyAtMs != null) return
        current.readyAtMs = clock.nowMs()
        current.readinessTimer?.cancel()
        poll(state)
    }

    private fun poll(state: LiftState) {
        val current = current(state) ?: return
        val readyAt = current.readyAtMs ?: return
        // The handshake window closes 6 s after readiness.
        val deadline = readyAt + TuneTimings.HANDSHAKE_WINDOW_MS
        val fact = ports.readFact(targetTag)
        val now = clock.nowMs()
        val source = when (fact) {
            is MihomoLib.HandshakeFact.Handshake ->
                if (inWindow(fact, current.startedAtMs, deadline)) {
                    LiftSource.Fact(fact, true)
                } else {
                    // A handshake from before this lift is not evidence;
                    // keep polling.
                    null
                }
            is MihomoLib.HandshakeFact.Unavailable -> LiftSource.Fact(fact)
            MihomoLib.HandshakeFact.None -> null
        }
        when {
            source != null -> deliver(current, source)
            now >= deadline -> deliver(
                current,
                LiftSource.Fact(fact, false, true, true)
            )
            else -> current.pollTimer = queue.schedule(
                minOf(POLL_MS, deadline - now)
            ) { poll(current) }
        }
    }

    private fun deliver(state: LiftState, source: LiftSource) {
        onOutcome(state, TuneLiftOutcomeClassifier.classify(source, endpointHost))
    }

    private fun onOutcome(state: LiftState, outcome: TuneLiftOutcome) {
        val current = current(state) ?: return
        // Marked ended first, so any outcome or timer callback already posted for this lift
        // becomes a no-op.
        current.ended = true
        current.work.retire()
        current.readinessTimer?.cancel()
        current.pollTimer?.cancel()
        ports.journal(
            TuneTexts.journalLift(
                current.effect,
                outcome.cls,
                clock.nowMs() - current.startedAtMs
            )
        )
        if (outcome.cls == TuneOutcomeClass.SUCCESS) {
            ports.journal(TuneTexts.journalCommit(current.effect))
        }
        // Fed inline because this already runs on the worker.
        feed(
            TuneEvent.LiftEnded(
                current.effect.seq,
                outcome.cls,
                outcome.failFast,
                outcome.networkAbsent,
            )
        )
    }

    private fun endLiftTimers() {
        lift?.let {
            it.ended = true
            it.work.retire()
            it.readinessTimer?.cancel()
            it.pollTimer?.cancel()
        }
    }

    private class LiftState(
        val workId: Long,
        val effect: TuneEffect.StartLift,
        val startedAtMs: Long
    ) {
        var readyAtMs: Long? = null
        var ended = false
        var readinessTimer: TuneCancellable? = null
        var pollTimer: TuneCancellable? = null
        // The per-lift work; retired on every lift exit in
        // [endLiftTimers]/[onOutcome]. Initialised in [startLift].
        lateinit var work: TuneLiftWork
    }

    companion object {
        const val POLL_MS = 250L

        /**
         * Whether the handshake lies inside the lift's observation window
         * `[liftStartedAtMs, windowEndMs]`.
         */
        fun inWindow(
            fact: MihomoLib.HandshakeFact.Handshake,
            liftStartedAtMs: Long,
            windowEndMs: Long,
        ): Boolean {
            // Nanoseconds to milliseconds, matching the clock. 5_250_000_000 ns gives 5_250 ms.
            // Both window ends are inclusive.
            val at = fact.unixNano / 1_000_000L
            return liftStartedAtMs <= at && at <= windowEndMs
        }

        /**
         * The carrier tag: the single `wg` outbound of the document, or
         * empty when there are zero or several, or the document can't be
         * enumerated.
         */
        fun targetTagOf(yaml: String): String {
            return try {
                // `singleOrNull` yields null for zero or several outbounds, which maps to an empty
                // tag.
                MaskingCarrierProducer.enumerateWgOutbounds(yaml).singleOrNull().orEmpty()
            } catch (expected: Throwable) {
                ""
            }
        }
    }

    /** The launch document resolved when the work begins. */
    private var document: MihomoLaunchDocument.Outcome? = null
}

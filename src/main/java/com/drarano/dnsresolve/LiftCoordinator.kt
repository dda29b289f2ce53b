package com.drarano.dnsresolve

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Coordination layer for lifts: exactly one lift machine runs at any time; a
 * second request either joins the in-flight machine (same key) or supersedes
 * it (different key).
 *
 * The coordinator acquires nothing itself: everything it touches arrives as
 * injected callbacks.
 *
 * A cancelled lift is only reported in its outcome; nothing is enqueued for it.
 */
class LiftCoordinator(
  private val scope: CoroutineScope,
) {
  /** Handle to a lift machine's outcome; [joinedRunning] is true when an in-flight machine was joined. */
  data class LiftHandle(
    val outcome: Deferred<LiftOutcome>,
    val joinedRunning: Boolean,
  )

  /**
   * When enqueued is true, cancelledBy is null. Otherwise cancelledBy is non-null, and stage is
   * null if the stage was cancelled before returning.
   */
  data class LiftOutcome(
    val key: String,
    val phases: List<Phase>,
    val stage: StageResult?,
    val enqueued: Boolean,
    val cancelledBy: CancelSource?,
  )

  enum class Phase { FOREGROUND, STAGE, ENQUEUE }
  enum class CancelSource { USER_STOP, VPN_REVOKED, SERVICE_DESTROYED, SUPERSEDED }

  private val lock = Any()
  private var runningKey: String? = null
  private var running: Deferred<LiftOutcome>? = null
  private var runningStage: Deferred<StageResult>? = null
  /**
   * Read by drive under the lock; volatile keeps writes made under the lock visible to any reader.
   */
  @Volatile private var cancelledBy: CancelSource? = null

  /**
   * Single-flight: join the running machine while [key] matches it;
   * otherwise cancel it (SUPERSEDED) and start a machine for [key]. The new
   * machine is what later callers with the same [key] join.
   */
  fun begin(
    key: String,
    onForeground: () -> Unit,
    stage: suspend () -> StageResult,
    onEnqueue: (StageResult) -> Unit,
  ): LiftHandle {
    // Runs outside the lock on every call, even when the call then joins a running machine.
    onForeground()
    synchronized(lock) {
      val current = running
      if (current != null && current.isActive) {
        // Joining returns the existing handle and leaves its stage untouched.
        if (runningKey == key) return LiftHandle(current, joinedRunning = true)
        // Supersede the older machine; the foreground step already ran for
        // this request.
        cancelledBy = CancelSource.SUPERSEDED
        runningStage?.cancel(CancellationException("вытеснен подъёмом $key"))
      }
      cancelledBy = null
      // The stage gets its own Deferred, so cancelling it does not cancel the outcome, and drive
      // still reports.
      val stageDeferred = scope.async { stage() }
      val outcome = scope.async { drive(key, stageDeferred, onEnqueue) }
      runningKey = key
      running = outcome
      runningStage = stageDeferred
      return LiftHandle(outcome, joinedRunning = false)
    }
  }

  /** External cancellation surface — VPN revoke / service death / user stop / supersede. */
  fun cancel(source: CancelSource) {
    val stage: Deferred<StageResult>?
    synchronized(lock) {
      cancelledBy = source
      stage = runningStage
    }
    // Cancelled after the lock is released, so handlers triggered by cancellation do not run while
    // it is held.
    stage?.cancel(CancellationException("подъём отменён: $source"))
  }

  val isLifting: Boolean
    get() = synchronized(lock) { running?.isActive == true }

  private suspend fun drive(
    key: String,
    stage: Deferred<StageResult>,
    onEnqueue: (StageResult) -> Unit,
  ): LiftOutcome {
    // FOREGROUND and STAGE are recorded even when the stage was cancelled.
    val phases = mutableListOf(Phase.FOREGROUND, Phase.STAGE)
    // A cancelled stage yields no result.
    val staged: StageResult? = try {
      stage.await()
    } catch (c: CancellationException) {
      null
    }
    val cancelled = synchronized(lock) { if (runningStage !== stage) CancelSource.SUPERSEDED else cancelledBy }
    // Enqueues only if the stage returned a result and no cancel source is set when it is read
    // here.
    if (staged != null && cancelled == null) {
      phases += Phase.ENQUEUE
      onEnqueue(staged)
      return LiftOutcome(key, phases.toList(), staged, enqueued = true, cancelledBy = null)
    }
    // Cancelled: report only, nothing is enqueued.
    return LiftOutcome(key, phases.toList(), staged, enqueued = false, cancelledBy = cancelled ?: CancelSource.SUPERSEDED)
  }
}

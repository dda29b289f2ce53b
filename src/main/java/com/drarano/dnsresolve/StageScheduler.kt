package com.drarano.dnsresolve

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The bounded stage scheduler. It resolves the deduped name queue with at most
 * [concurrency] A+AAAA tasks in flight, caches each cacheable winner immediately, refills
 * a slot as soon as any name finishes, and enforces a wall-clock ceiling
 * that cancels whatever is still running.
 *
 * At the ceiling every queued name without a resolution is reported as unresolved.
 */
class StageScheduler(
    private val familyRace: FamilyRace,
    private val cache: AddressCache,
    private val concurrency: Int = NAME_CONCURRENCY,
    private val ceilingMs: Int = STAGE_CEILING_MS,
) {

    /**
     * @param ceilingMsOverride the per-stage budget for THIS run; when null the scheduler's own
     *   ceiling is used.
     */
    suspend fun run(
        endpoints: List<LocatedEndpoint>,
        snapshot: StageSnapshot,
        binder: NetworkBinder,
        networkId: Long?,
        ceilingMsOverride: Int? = null,
    ): StageResult {
        val ceilingBudgetMs = ceilingMsOverride ?: ceilingMs
        val started = System.nanoTime()
        val queue = NameQueue(endpoints)
        val resolved = LinkedHashMap<String, ResolvedName>()
        val outcomes = LinkedHashMap<String, NameOutcome>()
        val startedNames = ArrayList<StartedName>()
        var maxInFlight = 0

        // At the ceiling this yields null, cancelling the scope and every async still running;
        // their outcomes are never recorded, so those names end up unresolved.
        val finished = withTimeoutOrNull(ceilingBudgetMs.toLong()) {
            coroutineScope {
                // name -> in-flight Deferred; awaited in completion order via select so the FIRST
                // finished name is taken whatever its position (awaiting in insertion order would
                // head-of-line block behind one slow promise).
                val inFlight = LinkedHashMap<String, Deferred<NameOutcome>>()
                while (queue.hasPending() || inFlight.isNotEmpty()) {
                    // refill in-flight slots from the pending queue
                    while (inFlight.size < concurrency) {
                        val next = queue.poll() ?: break
                        // The start time is in milliseconds since the stage began, truncated.
                        startedNames.add(StartedName(next.name, next.echelon, elapsed(started)))
                        inFlight[next.name] = async { resolveName(next.name, snapshot, binder, networkId) }
                    }
                    // Measured after each refill, so it never exceeds concurrency.
                    maxInFlight = maxOf(maxInFlight, inFlight.size)
                    // Guards the select below, which needs at least one clause; it also ends the
                    // loop if the queue still reports pending names but poll yields none.
                    if (inFlight.isEmpty()) break
                    // take whichever finishes FIRST (any position); the ceiling cancels the scope,
                    // which cancels every remaining deferred.
                    val (doneName, outcome) = select<Pair<String, NameOutcome>> {
                        inFlight.forEach { (n, d) -> d.onAwait { n to it } }
                    }
                    // Removing the finished name frees its slot, so the next refill can start a
                    // queued name.
                    inFlight.remove(doneName)
                    outcomes[doneName] = outcome
                    val doneResolved = outcome.resolved
                    if (doneResolved != null) {
                        resolved[doneName] = doneResolved
                        // Cache the resolution immediately so later endpoints pointing at the same
                        // name - or repeat stages - reuse it.
                        if (outcome.cacheable) {
                            cache.put(doneName, doneResolved.family, doneResolved.addresses, doneResolved.ttlSeconds, networkId)
                        }
                    }
                    // Reported only after the outcome is recorded and any cacheable resolution is
                    // stored.
                    queue.onFinished(doneName, doneResolved != null)
                }
                true
            }
        } // null => withTimeoutOrNull cancelled at the ceiling

        // Every queued name without a resolution is unresolved (not-attempted or timed out).
        val unresolvedNames = queue.allNames().filter { it !in resolved }

        // The timed-out flag is true only when the ceiling cut the loop short.
        return StageResult(
            resolved,
            unresolvedNames,
            startedNames.toList(),
            maxInFlight,
            finished == null,
            elapsed(started),
            outcomes.toMap(),
        )
    }

    /** Resolve one deduped name: cache first, else the A+AAAA family-race. */
    private suspend fun resolveName(
        name: String,
        snapshot: StageSnapshot,
        binder: NetworkBinder,
        networkId: Long?,
    ): NameOutcome {
        val preferred = snapshot.preferred
        // 1. cache: look for the preferred family first, then the other.
        cachedOutcome(name, preferred)?.let { return it }
        // 2. miss: the parallel A+AAAA race.
        return familyRace.resolve(name, preferred, snapshot.plan, binder)
    }

    /**
     * Builds an outcome from the cache for [name], trying the preferred family first and then the
     * other one; null when neither family is cached.
     */
    private fun cachedOutcome(name: String, preferred: AddressFamily): NameOutcome? {
        val order = listOf(preferred, preferred.other())
        for (family in order) {
            // A miss for one family falls through to the other.
            val addresses = cache.get(name, family) ?: continue
            return NameOutcome(
                ResolvedName(family, addresses, 0L),
                preferred,
                false,
                0,
                emptyMap(),
                0L,
                false,
                AddressSource.CACHE,
            )
        }
        return null
    }

    private fun elapsed(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000L

    companion object {
        const val NAME_CONCURRENCY: Int = 8
        const val STAGE_CEILING_MS: Int = 15_000
        /** Minimum tail (ms) a run keeps inside its remaining budget when sizing a stage ceiling. */
        const val TAIL_RESERVE_MS: Int = 1_000

        /**
         * The ceiling the next resolve stage gets given [remainingMs] of budget left. It reserves
         * the larger of [TAIL_RESERVE_MS] and twice [locateMs] and caps the result at [absoluteMs];
         * when nothing is left after the reserve, zero is returned.
         */
        fun ceilingWithin(
            remainingMs: Long,
            locateMs: Long,
            absoluteMs: Int = STAGE_CEILING_MS,
        ): Int {
            // A negative locateMs is clamped to zero, so the reserve is never below
            // TAIL_RESERVE_MS.
            val tailReserve = maxOf(TAIL_RESERVE_MS.toLong(), locateMs.coerceAtLeast(0L) * 2)
            val remaining = remainingMs - tailReserve
            // When the reserve swallows the whole remaining budget, zero is returned rather
            // than a negative value.
            if (remaining <= 0L) return 0
            // For example, 10_000 remaining with locateMs 800 reserves 1_600 and gives 8_400; with
            // 20_000 remaining and locateMs 0 the cap gives 15_000.
            return minOf(absoluteMs.toLong(), remaining).toInt()
        }
    }
}

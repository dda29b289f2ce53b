package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Walks one hostname through a [ChainSchedule.Plan].
 *
 * Layers are sequential; providers inside a layer race in a **ladder**: the provider at index `i`
 * starts after `i * headStartMs`, so a zero head start runs them all together. The **first
 * `Answered` wins and the rest are cancelled**; a layer with no answer falls through to the next.
 * The whole walk sits under a soft name budget: on expiry it returns whatever steps were recorded
 * (`BudgetExpired`), never an error. A `Timeout` never resolves a name by itself; only an
 * `Answered` survivor does.
 */
class ResolverChain(
    private val transports: Map<EndpointDnsSettings.LayerKind, DnsTransport>,
) {

    suspend fun resolve(
        name: String,
        family: AddressFamily,
        plan: ChainSchedule.Plan,
        binder: NetworkBinder,
        // Defaults to the plan's name budget; null runs the walk without a budget.
        budgetMs: Int? = plan.nameBudgetMs,
    ): ChainResult {
        // Async providers append from concurrent children, and the list is read after the walk
        // (even one cut short), so it must tolerate concurrent adds.
        val attempts = CopyOnWriteArrayList<ChainAttempt>()
        val start = System.nanoTime()
        var chosen: Pair<ChainAttempt, TransportOutcome.Answered>? = null
        var walkedWholeChain = false
        val body: suspend () -> Unit = {
            for (layer in plan.layers) {
                val winner = runLayer(layer, name, family, plan, binder, attempts) {
                    resolveElapsed(start)
                }
                if (winner != null) {
                    chosen = winner
                    break
                }
            }
            walkedWholeChain = true
        }
        // On expiry withTimeoutOrNull returns null instead of throwing, so the steps already
        // recorded are still returned.
        if (budgetMs != null) withTimeoutOrNull(budgetMs.toLong()) { body() } else body()

        val snapshot = attempts.toList()
        val total = resolveElapsed(start)
        return when {
            chosen != null -> {
                val (winAttempt, answered) = chosen!!
                ChainResult.Resolved(answered.addresses, answered.ttlSeconds, snapshot, total, winAttempt)
            }
            walkedWholeChain -> ChainResult.Exhausted(snapshot, total) // full walk, no answer
            else -> ChainResult.BudgetExpired(snapshot, total)         // soft deadline ended the walk
        }
    }

    /** Runs one layer's race. Returns the first Answered winner, cancelling all siblings, or null. */
    private suspend fun runLayer(
        layer: ChainSchedule.LayerPlan,
        name: String,
        family: AddressFamily,
        plan: ChainSchedule.Plan,
        binder: NetworkBinder,
        attempts: MutableList<ChainAttempt>,
        elapsed: () -> Long,
    ): Pair<ChainAttempt, TransportOutcome.Answered>? {
        // A layer whose kind has no transport is skipped as if it gave no answer.
        val transport = transports[layer.kind] ?: return null
        val query = DnsRequest(name, family, plan.attemptTimeoutMs)
        return coroutineScope {
            val pending = layer.providers.mapIndexed { i, endpoint ->
                async {
                    // With headStartMs = 200, providers start at 0, 200 and 400 ms.
                    delay(i * layer.headStartMs.toLong()) // ladder stagger
                    // Recorded only after the stagger, so a provider cancelled while waiting never
                    // shows up in the attempts.
                    val attempt = ChainAttempt(layer.kind, endpoint.providerId, elapsed())
                    attempts.add(attempt)
                    val outcome = transport.query(endpoint, query, binder)
                    attempt.outcome = outcome
                    attempt.endOffsetMs = elapsed()
                    attempt to outcome
                }
            }.toMutableList()
            var winner: Pair<ChainAttempt, TransportOutcome.Answered>? = null
            while (pending.isNotEmpty() && winner == null) {
                val (deferred, result) = select<Pair<Deferred<Pair<ChainAttempt, TransportOutcome>>,
                    Pair<ChainAttempt, TransportOutcome>>> {
                    for (d in pending) {
                        d.onAwait { awaited ->
                            d to awaited
                        }
                    }
                }
                // Drop the finished deferred, or its completed onAwait would be selected again at
                // once on every pass.
                pending.remove(deferred)
                val (attempt, outcome) = result
                if (outcome is TransportOutcome.Answered) winner = attempt to outcome
            }
            // Also cancels providers still waiting out their stagger.
            pending.forEach { it.cancel() }
            winner
        }
    }

    private companion object {
        /**
         * Monotonic clock, truncated to whole ms: 2_999_999 ns gives 2.
         */
        fun resolveElapsed(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000L
    }
}

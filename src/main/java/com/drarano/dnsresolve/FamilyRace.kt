package com.drarano.dnsresolve

import com.drarano.parsing.HostForm
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.max
import kotlin.math.min

/**
 * Address-family preference and the bounded preference-window race. IPv6 is preferred only when
 * the endpoint prefers it and the network has an IPv6 route; otherwise IPv4. Resolution queries
 * both families concurrently. A resolved answer on the preferred family wins at once; if the other
 * family resolves first, the preferred family gets a short preference window to still win, after
 * which the other family's answer is used. The clock is injectable.
 */
class FamilyRace(
    private val chain: ResolverChain,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {

    /**
     * Resolves [name] by querying both families concurrently. [preferred] wins immediately when it
     * resolves first; when the other family resolves first, the preferred one is awaited for a
     * preference window bounded by what is left of [budgetMs].
     */
    suspend fun resolve(
        name: String,
        preferred: AddressFamily,
        plan: ChainSchedule.Plan,
        binder: NetworkBinder,
        budgetMs: Int? = plan.nameBudgetMs,
    ): NameOutcome {
        val start = nowMs()
        // An IP-literal endpoint needs no DNS: its own family is the answer (IPv6 literals contain ':').
        HostForm.literalAddressOrNull(name)?.let { literal ->
            val family = if (literal.contains(':')) AddressFamily.V6 else AddressFamily.V4
            return NameOutcome(
                ResolvedName(family, listOf(ResolvedAddress(literal, family)), 0L), preferred, false, 0, emptyMap(), elapsedSince(start), false, AddressSource.LITERAL,
            )
        }
        val other = preferred.other()
        return coroutineScope {
            // Query both families concurrently; the loser is cancelled.
            val jobs = mapOf(preferred to async { chain.resolve(name, preferred, plan, binder, budgetMs) }, other to async { chain.resolve(name, other, plan, binder, budgetMs) })
            val results = LinkedHashMap<AddressFamily, ChainResult>()
            // Loops until both families are recorded; reaching the end means neither resolved, so
            // nothing is selected.
            while (results.size < 2) {
                val (family, result) = select<Pair<AddressFamily, ChainResult>> {
                    for ((f, d) in jobs) {
                        // Only unrecorded families are awaited, so a family that already failed is
                        // not selected again.
                        if (f !in results) d.onAwait { f to it }
                    }
                }
                results[family] = result
                if (result is ChainResult.Resolved) {
                    if (family == preferred) {
                        // Preferred family won: cancel the other, no preference window needed.
                        jobs.getValue(other).cancel()
                        return@coroutineScope buildOutcome(preferred, results, other, start, selected = preferred, resolved = result, preferenceWindowMs = 0, cacheable = true)
                    }
                    // A null budget means no bound. Time already spent can make this negative; the
                    // window clamps it to zero.
                    val remainingBudgetMs = budgetMs?.minus(elapsedSince(start))?.toInt() ?: Int.MAX_VALUE
                    val window = preferenceWindowMs(plan, remainingBudgetMs)
                    // Times out to null; with a window of zero it returns null at once without
                    // waiting.
                    val preferredResult = withTimeoutOrNull(window.toLong()) { jobs.getValue(preferred).await() }
                    // Cancelled even after completion so a still-running preferred query cannot
                    // hold the scope open.
                    jobs.getValue(preferred).cancel()
                    // On timeout the preferred family keeps no entry, so its slot in the outcome
                    // map is null.
                    if (preferredResult != null) results[preferred] = preferredResult
                    if (preferredResult is ChainResult.Resolved) {
                        return@coroutineScope buildOutcome(preferred, results, other, start, selected = preferred, resolved = preferredResult, preferenceWindowMs = window, cacheable = true)
                    }
                    return@coroutineScope buildOutcome(preferred, results, other, start, selected = other, resolved = result, preferenceWindowMs = window, cacheable = true)
                }
                // A failed family stays recorded; keep waiting for the other one.
            }
            buildOutcome(preferred, results, other, start, selected = null, resolved = null, preferenceWindowMs = 0, cacheable = false)
        }
    }

    private fun elapsedSince(startMs: Long): Long = nowMs() - startMs

    private fun buildOutcome(
        preferred: AddressFamily,
        results: Map<AddressFamily, ChainResult>,
        other: AddressFamily,
        startMs: Long,
        selected: AddressFamily?,
        resolved: ChainResult.Resolved?,
        preferenceWindowMs: Int,
        cacheable: Boolean,
    ): NameOutcome {
        // Every call that passes a resolved result also passes its family, so selected is non-null
        // here.
        val selectedResolved = resolved?.let { ResolvedName(selected!!, it.addresses, it.ttlSeconds) }
        return NameOutcome(
            selectedResolved,
            preferred,
            true,
            preferenceWindowMs,
            mapOf(preferred to results[preferred], other to results[other]),
            elapsedSince(startMs),
            cacheable,
            if (selectedResolved == null) AddressSource.NONE else AddressSource.CHAIN,
        )
    }

    companion object {
       /** Floor for the preferred-family preference window after a different-family success. */
       const val PREFERENCE_WINDOW_FLOOR_MS: Int = 300

       /**
        * The family to prefer for an endpoint: IPv6 only when the endpoint prefers it AND the
        * network has an IPv6 route, otherwise IPv4.
        */
       fun preferredFamily(
           preferIpv6Endpoint: Boolean,
           networkHasIpv6Route: Boolean,
       ): AddressFamily =
           if (preferIpv6Endpoint && networkHasIpv6Route) AddressFamily.V6 else AddressFamily.V4

       /**
        * The floor or ramp, whichever is larger, capped by the remaining budget. With a ramp of
        * 500 and 200 left, the window is 200; with a ramp of 100 and 1000 left, it is 300.
        */
       fun preferenceWindowMs(plan: ChainSchedule.Plan, remainingBudgetMs: Int): Int =
           min(max(PREFERENCE_WINDOW_FLOOR_MS, plan.firstLayerRampMs), remainingBudgetMs.coerceAtLeast(0))
    }
}

/** The other address family. */
fun AddressFamily.other(): AddressFamily =
    if (this == AddressFamily.V4) AddressFamily.V6 else AddressFamily.V4

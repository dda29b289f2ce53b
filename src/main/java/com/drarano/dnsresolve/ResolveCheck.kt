package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-name resolution check: runs the full fallback chain for each address family in
 * turn, bounded by one total wall-clock deadline rather than a per-query one.
 *
 * `master_enabled == false` short-circuits before the chain with
 * [CheckVerdict.DISABLED] and zero attempts. IO only goes through the injected
 * [ChainCall].
 */
class ResolveCheck(
    private val call: ChainCall,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    /**
     * Resolves [name] for one [family] through the chain of [plan]; [budgetMs] is the
     * remaining budget for this pass.
     */
    fun interface ChainCall {
        suspend fun resolve(
            name: String,
            family: AddressFamily,
            plan: ChainSchedule.Plan,
            budgetMs: Int?,
        ): ChainResult
    }

    suspend fun run(
        draft: EndpointDnsSettings.State,
        name: String,
        preferIpv6: Boolean,
        networkHasIpv6Route: Boolean,
    ): ResolveCheckTrace {
        // The wall deadline clamps the budget and adds the margin: 3000 gives 3500 ms, 200 gives
        // 1500 ms and 20000 gives 10500 ms. The per-pass budgets below still use the unclamped
        // value.
        val budgetMs = deadlineMsFor(draft.nameBudgetMs)
        val start = nowMs()
        fun trace(attempts: List<CheckAttempt>, winnerIndex: Int?, truncated: Boolean, verdict: CheckVerdict) =
            ResolveCheckTrace(attempts, winnerIndex, truncated, verdict, nowMs() - start, budgetMs)

        // Master switch off: DISABLED with zero attempts.
        if (!draft.masterEnabled) return trace(emptyList(), null, truncated = false, CheckVerdict.DISABLED)
        // Any validation error makes the draft non-runnable: INVALID_DRAFT with zero attempts.
        if (EndpointDnsSettings.validate(draft).isNotEmpty()) {
            return trace(emptyList(), null, truncated = false, CheckVerdict.INVALID_DRAFT)
        }

        val plan = ChainSchedule.compute(draft)
        val collected = mutableListOf<CheckAttempt>()
        var winnerIndex: Int? = null
        var truncated = false
        var verdict = CheckVerdict.EXHAUSTED

        // The whole family sweep runs under one wall clock; each family pass is
        // budgeted by what is left of the name budget.
        val completed = withTimeoutOrNull(budgetMs) {
            var spent = 0L
            // The preferred family runs first and then the other, so there are at most two passes.
            for (family in FamilyRace.preferredFamily(preferIpv6, networkHasIpv6Route).let { listOf(it, it.other()) }) {
                // Each pass gets the unclamped name budget minus the time spent in earlier passes.
                // For example, 3000 with 1200 spent gives 1800.
                val left = (draft.nameBudgetMs - spent).toInt()
                if (left <= 0) {
                    truncated = true
                    return@withTimeoutOrNull true
                }
                val before = nowMs()
                val result = call.resolve(name, family, plan, left)
                // Only time spent inside the chain call counts toward spent.
                spent += nowMs() - before
                // Attempts from both passes share one list, so the winner index is shifted by the
                // earlier attempts. With 3 first-pass attempts and the winner at 1, the index is
                // 4.
                val offset = collected.size
                result.attempts.forEach { collected.add(convert(it, family)) }
                // The verdict reflects the last pass run, and truncated stays true once set.
                when (result) {
                    is ChainResult.Resolved -> {
                        // The winner is matched by identity. If it is not among the attempts, the
                        // index stays null.
                        winnerIndex = result.attempts.indexOfFirst { it === result.winner }
                            .takeIf { it >= 0 }?.let { offset + it }
                        verdict = CheckVerdict.RESOLVED
                        return@withTimeoutOrNull true
                    }
                    // The pass ran out of budget; the sweep goes on while budget remains.
                    is ChainResult.BudgetExpired -> { truncated = true; verdict = CheckVerdict.BUDGET_EXPIRED }
                    // A full family pass with no answer: sweep the other family.
                    is ChainResult.Exhausted -> verdict = CheckVerdict.EXHAUSTED
                }
            }
            true
        }
        // A pass cut off by the deadline adds no attempts, because attempts are collected only
        // after resolve returns.
        if (completed == null) {
            // The total deadline fired before the sweep finished.
            verdict = CheckVerdict.DEADLINE
            truncated = true
        }
        return trace(collected.toList(), winnerIndex, truncated, verdict)
    }

    private fun convert(attempt: ChainAttempt, family: AddressFamily): CheckAttempt =
        CheckAttempt(
            layer = attempt.layer,
            providerId = attempt.providerId,
            family = family,
            outcome = CheckOutcome.of(attempt.outcome),
            // Elapsed time of the attempt; null when it has no end offset.
            durationMs = attempt.endOffsetMs?.minus(attempt.startOffsetMs),
        )

    companion object {
        /** Margin added on top of the clamped name budget. */
        const val DEADLINE_MARGIN_MS = 500L

        /**
         * The total wall deadline: the name budget clamped to 1–10 s plus
         * [DEADLINE_MARGIN_MS].
         */
        fun deadlineMsFor(nameBudgetMs: Int): Long =
            nameBudgetMs.toLong().coerceAtLeast(1_000L).coerceAtMost(10_000L) + DEADLINE_MARGIN_MS
    }
}

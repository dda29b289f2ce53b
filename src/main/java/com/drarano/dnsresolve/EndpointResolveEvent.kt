package com.drarano.dnsresolve

/**
 * Shared field schema of the `dns.endpoint_resolve` log event. Each helper returns the complete
 * field list for one event, so every emitter produces the same field shape:
 *
 * - `src` = `"chain"`: a resolve through the resolver chain, built from its [NameOutcome] via
 *   [chainFields].
 * - `src` = `"probe"`: a probe that carries only `ok`/`n`/`ms`, built via [probeFields].
 */
object EndpointResolveEvent {
    const val EVENT = "dns.endpoint_resolve"

    // Discriminator field + allowed values.
    const val FIELD_SRC = "src"
    const val SRC_CHAIN = "chain"
    const val SRC_PROBE = "probe"

    // `from` values.
    const val FROM_CHAIN = "chain"
    const val FROM_CACHE = "cache"
    const val FROM_LITERAL = "literal"

    // `reason` values.
    const val REASON_NONE = "-"
    const val REASON_BUDGET_EXPIRED = "BUDGET_EXPIRED"
    const val REASON_EXHAUSTED = "EXHAUSTED"
    const val REASON_CANCELLED = "CANCELLED"

    // Placeholder for `layer`/`provider`/`from` when there was no attempt to report.
    const val NO_ATTEMPT = "[NO_ATTEMPT]"

    /**
     * Builds all field pairs for a `src="chain"` event. [outcome] is null when no [NameOutcome]
     * was obtained at all; the event then reports no attempt and a cancelled reason.
     */
    fun chainFields(
        engine: String,
        host: String,
        outcome: NameOutcome?,
    ): Array<Pair<String, Any>> {
        val resolved = outcome?.resolved
        val decisive = decisiveAttempt(outcome)
        // With a null outcome this yields ok=false, from/layer/provider [NO_ATTEMPT], family "-",
        // n=0, ms=-1, reason CANCELLED and fail "-".
        return arrayOf(
            FIELD_SRC to SRC_CHAIN,
            "engine" to engine,
            "host" to host,
            "ok" to (resolved != null),
            "from" to from(outcome),
            "layer" to (decisive?.layer?.id ?: NO_ATTEMPT),
            "provider" to (decisive?.providerId ?: NO_ATTEMPT),
            "family" to (resolved?.family?.name ?: REASON_NONE),
            "n" to (resolved?.addresses?.size ?: 0),
            "ms" to (outcome?.elapsedMs ?: -1L),
            "reason" to reason(outcome),
            "fail" to failureClasses(outcome),
        )
    }

    /**
     * Builds all field pairs for a `src="probe"` event; it never carries a [ChainResult].
     */
    fun probeFields(
        engine: String,
        host: String,
        ok: Boolean,
        addresses: Int,
        elapsedMs: Long,
    ): Array<Pair<String, Any>> =
        arrayOf(
            FIELD_SRC to SRC_PROBE,
            "engine" to engine,
            "host" to host,
            "ok" to ok,
            "n" to addresses,
            "ms" to elapsedMs,
        )

    /**
     * The attempt this event reports `layer`/`provider` against: the winner of the resolved
     * family's branch if a family resolved, otherwise the latest-started attempt across all
     * branches. Null when there is no such attempt, so [chainFields] substitutes [NO_ATTEMPT].
     */
    private fun decisiveAttempt(outcome: NameOutcome?): ChainAttempt? {
        if (outcome == null) return null
        val family = outcome.resolved?.family
        if (family != null) {
            val branch = outcome.branches[family]
            // Does not fall back to other branches: if the resolved family's branch is not
            // Resolved, layer and provider report NO_ATTEMPT.
            return (branch as? ChainResult.Resolved)?.winner
        }
        val allAttempts =
            outcome.branches.values
                .filterNotNull()
                .flatMap { it.attempts }
        // Null when no branch has attempts; on equal start offsets the first attempt in branch
        // order wins.
        return allAttempts.maxByOrNull { it.startOffsetMs }
    }

    private fun from(outcome: NameOutcome?): String =
        when (outcome?.source) {
            AddressSource.CHAIN -> FROM_CHAIN
            AddressSource.CACHE -> FROM_CACHE
            AddressSource.LITERAL -> FROM_LITERAL
            // An outcome with source NONE reports "-", so only a missing outcome shows
            // [NO_ATTEMPT].
            AddressSource.NONE -> REASON_NONE
            null -> NO_ATTEMPT
        }

    private fun reason(outcome: NameOutcome?): String {
        if (outcome == null) return REASON_CANCELLED
        if (outcome.resolved != null) return REASON_NONE
        // No branch produced a result at all: report it as cancelled.
        val branches = outcome.branches.values.filterNotNull()
        if (branches.isEmpty()) return REASON_CANCELLED
        val anyExpired = branches.any { it is ChainResult.BudgetExpired }
        // An expired budget in any branch outranks exhaustion in the others.
        return if (anyExpired) REASON_BUDGET_EXPIRED else REASON_EXHAUSTED
    }

    /**
     * Every failure class seen in the attempts' outcomes, deduplicated and in order of first
     * occurrence, joined with commas; [REASON_NONE] when there are none.
     */
    private fun failureClasses(outcome: NameOutcome?): String {
        // Keeps first-occurrence order and drops repeats: attempts failing TIMEOUT, NETWORK,
        // TIMEOUT give "TIMEOUT,NETWORK".
        val classes = LinkedHashSet<String>()
        outcome?.branches?.values?.filterNotNull()?.forEach { branch ->
            branch.attempts.forEach { attempt ->
                when (val result = attempt.outcome) {
                    is TransportOutcome.Failed -> classes += result.reason.name
                    // NoAddresses carries no FailureReason, so it gets its own label; other
                    // outcomes add nothing.
                    TransportOutcome.NoAddresses -> classes += "NO_ADDRESSES"
                    else -> Unit
                }
            }
        }
        return if (classes.isEmpty()) REASON_NONE else classes.joinToString(",")
    }
}

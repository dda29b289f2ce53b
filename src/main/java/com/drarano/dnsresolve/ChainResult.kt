package com.drarano.dnsresolve

/**
 * Outcome of one hostname walk through the resolver chain.
 */
sealed class ChainResult {

    /** Every attempt made during the walk, in order. */
    abstract val attempts: List<ChainAttempt>
    /**
     * Milliseconds the walk took. It is declared on the sealed base, like attempts, so callers can
     * read timing from any outcome without branching on the subtype.
     */
    abstract val elapsedMs: Long

    /**
     * A layer answered with at least one usable address.
     */
    data class Resolved(
        val addresses: List<ResolvedAddress>,
        val ttlSeconds: Long,
        override val attempts: List<ChainAttempt>,
        override val elapsedMs: Long,
        /** The accepted attempt, if any. */
        val winner: ChainAttempt? = null,
    ) : ChainResult()

    /**
     * Every layer ran to its end and none answered.
     */
    data class Exhausted(
        override val attempts: List<ChainAttempt>,
        override val elapsedMs: Long,
    ) : ChainResult()

    /**
     * The name-wide budget ran out while the walk was still in progress, so
     * it was cut short. Kept apart from [Exhausted]: a walk that was cut off
     * is not a finding that no layer could answer.
     */
    data class BudgetExpired(
        override val attempts: List<ChainAttempt>,
        override val elapsedMs: Long,
    ) : ChainResult()
}

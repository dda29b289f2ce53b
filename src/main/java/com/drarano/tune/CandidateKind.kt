package com.drarano.tune

/**
 * The kind of candidate to bring up: the no-masking candidate or a grid step.
 */
public sealed interface CandidateKind {

    /**
     * The candidate brought up without masking.
     */
    public data object NoMasking : CandidateKind

    /**
     * A grid candidate identified by [browser] and [domain]; [iPackets] tells
     * whether the packet profile is enabled.
     */
    public data class Grid(
        val browser: String,
        val domain: String,
        val iPackets: Boolean,
    ) : CandidateKind
}

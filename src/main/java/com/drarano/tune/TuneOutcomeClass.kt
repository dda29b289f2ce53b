package com.drarano.tune

/**
 * Per-lift outcome, as classified by [TuneOutcome.classify].
 */
enum class TuneOutcomeClass {
    /** Real handshake inside the window. The only thing that can crown a candidate. */
    SUCCESS,

    /** Confirmed fast denial. */
    FAIL_FAST,

    /** The cover was not built — never the candidate's fault. */
    COVER_NOT_BUILT,

    /** Core not ready without a named failure — technical noise, retried at most once. */
    TRANSIENT,

    /** Any other end — not candidate data. */
    TECHNICAL,

    /** Working core, no named failure, facts read over the whole window. Counts. */
    HONEST_FAIL,
}

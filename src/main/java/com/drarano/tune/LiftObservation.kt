package com.drarano.tune

/**
 * What was observed in the lift window:
 * - [handshakeInWindow] — a handshake landed inside the window.
 * - [failFast] — the fail-fast cause, if any.
 * - [coverNotBuilt] — the cover was not built.
 * - [coreReady] — the core was ready.
 * - [namedFailure] — a failure was named.
 * - [factReadWholeWindow] — the fact was read over the whole window.
 */
public data class LiftObservation(
    val handshakeInWindow: Boolean,
    val failFast: FailFastCause?,
    val coverNotBuilt: Boolean,
    val coreReady: Boolean,
    val namedFailure: Boolean,
    val factReadWholeWindow: Boolean,
)

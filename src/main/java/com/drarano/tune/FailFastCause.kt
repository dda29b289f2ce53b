package com.drarano.tune

/**
 * Why a run ended through [EarlyEnd.FAIL_FAST].
 */
public sealed interface FailFastCause {

    /** A DNS fail-fast cause for [host]. */
    public data class Dns(val host: String) : FailFastCause

    /** A masking conflict. */
    public data object MaskingConflict : FailFastCause

    /** The config is invalid. */
    public data object ConfigInvalid : FailFastCause
}

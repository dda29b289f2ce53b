package com.drarano.masking

/**
 * Which kind of NOT-SECURE/degraded reading this is. Pure verdict output
 * ([MaskingStatus.verdict]) — this enum does not render user-facing text.
 */
enum class MaskingDegradedClass {
    /** Secure right now — nothing degraded. */
    NONE,

    /** Not secure, and no more specific state was signaled. */
    PARTIAL,

    /** State `revealed`: the masking was revealed. */
    REVEALED,

    /** State `protect-fail`: the socket is not protected. */
    PROTECT_FAIL,

    /** State `blackhole`: traffic is blocked. */
    BLACKHOLE,

    /** The masking status itself is unavailable, so "secure" cannot be claimed. */
    CONTRACT_BROKEN,
}

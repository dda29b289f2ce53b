package com.drarano.masking

/**
 * The UI-facing verdict over the masking status: whether masking is active, whether it is
 * secure, and the class of degradation.
 */
data class MaskingVerdict(
    val active: Boolean,
    val secure: Boolean,
    val degradedClass: MaskingDegradedClass
) {
    /** Masking is active but not secure. */
    val degradedByMasking: Boolean get() = active && !secure
}

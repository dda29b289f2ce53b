/*
 * Result of one lift attempt: outcome class, optional fail-fast cause, network-absence flag and a
 * source tag.
 */
package com.drarano.tune

data class TuneLiftOutcome(
    val cls: TuneOutcomeClass,
    val failFast: FailFastCause? = null,
    val networkAbsent: Boolean = false,
    val source: String,
)

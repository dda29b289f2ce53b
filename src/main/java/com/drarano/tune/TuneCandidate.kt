package com.drarano.tune

/**
 * A numbered candidate of a given [CandidateKind] together with its [TuneSet].
 */
data class TuneCandidate(val number: Int, val kind: CandidateKind, val set: TuneSet)

package com.drarano.engine

/**
 * SnapshotRefused, in this package, is the other implementing outcome.
 */
sealed interface SnapshotBuild {
    /** Successful build carrying the resulting [LiftSnapshot]. */
    data class Built(val snapshot: LiftSnapshot) : SnapshotBuild
}

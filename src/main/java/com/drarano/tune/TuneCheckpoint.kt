package com.drarano.tune

/**
 * Checkpoints around the winner write. An installed observer is told each
 * time a [Point] is reached; an observer's exception propagates to the caller.
 */
internal object TuneCheckpoint {
    /**
     * Volatile so an observer set on one thread is seen by others.
     */
    @Volatile
    var observer: ((Point) -> Unit)? = null

    fun reached(point: Point) {
        observer?.invoke(point)
    }

    enum class Point { BEFORE_WINNER_WRITE, AFTER_WINNER_WRITE }
}

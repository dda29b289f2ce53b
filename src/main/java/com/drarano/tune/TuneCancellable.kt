package com.drarano.tune

/** A handle that can cancel an operation. */
interface TuneCancellable {
    /**
     * Cancels the operation this handle stands for.
     */
    fun cancel()
}

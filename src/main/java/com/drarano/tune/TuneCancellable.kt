package com.drarano.tune

/** A handle that can cancel an operation. */
fun interface TuneCancellable {
    /**
     * Cancels the operation this handle stands for.
     */
    fun cancel()
}

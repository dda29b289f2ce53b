package com.drarano.tune

/** Serial work queue with cancellable delays. */
interface TuneQueue {
    /**
     * Tasks run one at a time, which the watch's unsynchronized flags rely on.
     */
    fun post(task: () -> Unit)
    fun schedule(delayMs: Long, task: () -> Unit): TuneCancellable
}

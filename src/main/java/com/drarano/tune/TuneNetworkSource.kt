package com.drarano.tune

/**
 * Device-network seam for the offline wait; tests drive it with a fake.
 */
interface TuneNetworkSource {
    /**
     * The watch posts both callbacks to its queue before acting on them.
     */
    fun start(onSettled: () -> Unit, onLost: () -> Unit)
    fun stop()

    /**
     * Whether a best network is present right now.
     */
    fun currentBestPresent(): Boolean

    /**
     * The length of the post-loss debounce window.
     */
    val lostDebounceMs: Long
}

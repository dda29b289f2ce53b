package com.drarano.tune

/**
 * Turns the network source's callbacks into a single offline notification.
 *
 * Besides the `onLost` callback, the absence of a best network is polled on a timer: once
 * it has lasted [windowMs], [onOffline] fires. A settle callback ends the watch without
 * firing. [onOffline] fires at most once and never after [stop].
 */
class TuneNetworkWatch(
    private val source: TuneNetworkSource,
    private val queue: TuneQueue,
    private val clock: TuneClock,
    private val onOffline: () -> Unit,
) {
    /** The length of the window, read from the source. */
    val windowMs: Long = source.lostDebounceMs

    private var absentSinceMs: Long? = null
    private var settled = false
    private var fired = false
    private var stopped = false
    private var pollTimer: TuneCancellable? = null

    fun start() {
        // Callbacks are posted so that every state change runs serially with poll().
        source.start(onSettled = { queue.post { this.onSettled() } }, onLost = { queue.post { this.onLost() } })
        queue.post { poll() }
    }

    fun stop() {
        stopped = true
        pollTimer?.cancel()
        source.stop()
    }

    private fun onSettled() {
        settled = true
        absentSinceMs = null
        pollTimer?.cancel()
    }

    private fun onLost() {
        offline()
    }

    private fun poll() {
        // A poll already queued when the watch settled, fired or stopped returns here.
        if (stopped || settled || fired) return
        val now = clock.nowMs()
        if (source.currentBestPresent()) {
            // A best network is present again: restart the absence window.
            absentSinceMs = null
        } else {
            val since = absentSinceMs ?: now.also { absentSinceMs = it }
            // With windowMs 2000, an absence first seen at 5000 fires at the first poll at or
            // after 7000.
            if (now - since >= windowMs) {
                offline()
                return
            }
        }
        // Still inside the window: look again a quarter window later.
        pollTimer = queue.schedule(windowMs / 4) { poll() }
    }

    private fun offline() {
        // An onLost after stop, after settling or after firing does nothing.
        if (stopped || settled || fired) return
        fired = true
        pollTimer?.cancel()
        onOffline()
    }
}

/*
 * Reports a tunnel name-lookup status as a short string, checking the connection and the lookup
 * first and allowing only one lookup at a time through the inFlight flag.
 */
package com.drarano

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object TunnelNameCheck {

    const val BOUND_MS = 3_000L

    const val NAME = "example.com"

    const val OK = "ok"
    const val FAIL = "fail"
    const val SLOW = "slow"

    const val IN_FLIGHT = "in_flight"
    const val NOT_ASKED = "-"
    const val NO_TUNNEL = "no_tunnel"

    const val NOT_APPLICABLE = "not_applicable"

    private val inFlight = AtomicBoolean(false)

    internal fun resetInFlightForTest() {
        inFlight.set(false)
    }

    // Runs the lookup on a daemon thread and waits at most boundMs; only one lookup runs at a time.
    fun state(connected: Boolean, lookup: (() -> Int)?, boundMs: Long = BOUND_MS): String {
        if (!connected) return NOT_ASKED
        if (lookup == null) return NO_TUNNEL
        if (!inFlight.compareAndSet(false, true)) return IN_FLIGHT

        // Whichever write reaches slot first wins: the thread's OK or FAIL (a count above zero is
        // OK, a throw is FAIL) or the caller's SLOW. Because inFlight is cleared only when the
        // thread ends, a 5 s lookup under the 3 s bound returns SLOW, and later calls get
        // IN_FLIGHT for about 2 s more.
        val slot = AtomicReference<String?>(null)
        val thread = Thread {
            try {
                val outcome = runCatching { if (lookup() > 0) OK else FAIL }
                slot.compareAndSet(null, outcome.getOrDefault(FAIL))
            } finally {
                inFlight.set(false)
            }
        }
        thread.isDaemon = true
        thread.name = "shimmer-name-check"
        thread.start()
        try {
            thread.join(boundMs)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            slot.compareAndSet(null, SLOW)
        }
        slot.compareAndSet(null, SLOW)
        return slot.get() ?: SLOW
    }

}

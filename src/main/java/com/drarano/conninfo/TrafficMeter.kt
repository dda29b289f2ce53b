package com.drarano.conninfo

import java.util.concurrent.atomic.AtomicReference

/**
 * Lock-free holder over [TrafficSample.next]: one rate source that can be
 * sampled from any thread.
 */
class TrafficMeter(startElapsedMs: Long) {
    private val ref = AtomicReference(TrafficSample.start(startElapsedMs))

    val sample: TrafficSample get() = ref.get()

    /** Apply one cumulative reading; returns the resulting sample. */
    fun record(rx: Long, tx: Long, elapsedMs: Long): TrafficSample =
        ref.updateAndGet { it.next(rx, tx, elapsedMs) }
}

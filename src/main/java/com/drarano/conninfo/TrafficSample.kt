package com.drarano.conninfo

/**
 * One cumulative-counter reading plus the bytes/s it implies against the
 * sample before it.
 */
data class TrafficSample(
    val rxTotal: Long,
    val txTotal: Long,
    val rxRate: Long?,
    val txRate: Long?,
    val atElapsedMs: Long,
) {
    /** Fold a newer cumulative pair into this sample. A reading whose clock
     * did not advance takes the new totals and keeps the previous rates and
     * time; a counter reset (reboot) clamps the negative delta to zero rather
     * than emitting a nonsense negative rate. */
    fun next(rx: Long, tx: Long, elapsedMs: Long): TrafficSample {
        val dt = elapsedMs - atElapsedMs
        if (dt <= 0L) return copy(rxTotal = rx, txTotal = tx)
        return TrafficSample(
            rxTotal = rx,
            txTotal = tx,
            rxRate = (rx - rxTotal).coerceAtLeast(0L) * 1000L / dt,
            txRate = (tx - txTotal).coerceAtLeast(0L) * 1000L / dt,
            atElapsedMs = elapsedMs,
        )
    }

    companion object {
        /**
         * Rates stay null until a reading arrives with an advanced clock.
         */
        fun start(elapsedMs: Long): TrafficSample =
            TrafficSample(0L, 0L, null, null, elapsedMs)
    }
}

package com.drarano

/**
 * Decides when the periodic connection probe should append a log line, once
 * per probe tick. Suspicious results always log, and healthy results collapse
 * to at most one line per [PERIOD_MS] — a timestamped "still alive" heartbeat.
 *
 * Pure (no Android, no state); the caller owns [lastLoggedAtMs].
 */
object ConnProbeHeartbeat {

    /** Sentinel lastLoggedAtMs meaning "never logged yet" this session. */
    const val NEVER = 0L

    /** At most one heartbeat line per 5 min while healthy. */
    const val PERIOD_MS = 5 * 60_000L

    /**
     * @param suspicious true when this tick saw a suspicious probe result —
     *   those always log regardless of the heartbeat clock.
     */
    fun shouldLog(connected: Boolean, suspicious: Boolean, nowMs: Long, lastLoggedAtMs: Long): Boolean = when {
        // A disconnected tick never logs, even when suspicious.
        !connected -> false
        suspicious -> true
        // The first healthy tick logs at once. After that, last=1_000_000 logs again only once now
        // exceeds 1_300_000; exactly 5 min does not.
        lastLoggedAtMs == NEVER -> true
        else -> nowMs - lastLoggedAtMs > PERIOD_MS
    }
}

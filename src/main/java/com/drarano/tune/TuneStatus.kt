package com.drarano.tune

import com.drarano.MihomoLib

/**
 * The tab's derived fact about the tunnel — a pure function of facts the tab
 * already observes.
 */
data class TuneStatus(
    /** Tunnel liveness. */
    val workRunning: Boolean,
    /** The entry the tunnel was raised for, if any. */
    val raisedEntryId: Long?,
    /** Newest observed handshake instant in ms — null if none has been seen. */
    val lastHandshakeMs: Long?,
    val nowMs: Long,
) {
    /**
     * Some handshake of this entry in the last [TuneTimings.FRESH_HANDSHAKE_MS].
     */
    fun handshakeFresh(entryId: Long): Boolean {
        // A handshake seen for another entry, or while no entry is raised, never counts as fresh
        // for this one.
        if (raisedEntryId != entryId) return false
        val last = lastHandshakeMs ?: return false
        val age = nowMs - last
        // A negative age is never fresh; 179,999 ms old is fresh, 180,000 ms is not.
        return age in 0 until TuneTimings.FRESH_HANDSHAKE_MS
    }

    companion object {
        fun of(
            workRunning: Boolean,
            raisedEntryId: Long?,
            fact: MihomoLib.HandshakeFact,
            nowMs: Long,
        ) = TuneStatus(
            workRunning = workRunning,
            raisedEntryId = raisedEntryId,
            // Nanoseconds to milliseconds; only kept while an entry is raised.
            lastHandshakeMs = (fact as? MihomoLib.HandshakeFact.Handshake)
                ?.unixNano?.div(1_000_000)
                ?.takeIf { raisedEntryId != null },
            nowMs = nowMs,
        )
    }
}

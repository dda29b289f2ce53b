package com.drarano.conninfo

import com.drarano.engine.LiftSnapshot
import com.drarano.engine.ShareSuppression

/**
 * The connection facts that are fixed for the life of one connection.
 * See [ConnectionInfo] for how they are presented.
 *
 * @property handshakeTag optional handshake/cipher tag for display, or null.
 * @property snapshot the [LiftSnapshot] this session's rules were computed
 *   against, or null.
 * @property shareSuppression the share suppression state for this connection, or null.
 * @property rulesNotApplied whether the routing rules couldn't be applied for
 *   this connection.
 */
class ConnSession(
    val entryId: Long,
    val name: String?,
    val engine: String,
    val handshakeTag: String?,
    val failoverToOff: Boolean,
    val share: ShareListener?,
    val startedElapsedMs: Long,
    val meter: TrafficMeter?,
    val snapshot: LiftSnapshot? = null,
    val shareSuppression: ShareSuppression? = null,
    val rulesNotApplied: Boolean = false,
) {
    companion object {
        /**
         * Returns a copy of [live] carrying the new [meter], with every other field
         * unchanged. Returns null when [live] is null or its (entryId, engine) no
         * longer matches [entryId] and [engine].
         */
        fun handOver(
            live: ConnSession?,
            entryId: Long,
            engine: String,
            meter: TrafficMeter?,
        ): ConnSession? {
            // Both entryId and engine must match, so a meter built for an earlier or different
            // connection is never attached to the current one; any mismatch or a null session
            // yields null.
            if (live == null || live.entryId != entryId || live.engine != engine) {
                return null
            }
            // Every field is copied by hand. A new constructor parameter must be passed here too,
            // or a handed-over session silently resets it to its default.
            return ConnSession(
                entryId = live.entryId,
                name = live.name,
                engine = live.engine,
                handshakeTag = live.handshakeTag,
                failoverToOff = live.failoverToOff,
                share = live.share,
                startedElapsedMs = live.startedElapsedMs,
                meter = meter,
                snapshot = live.snapshot,
                shareSuppression = live.shareSuppression,
                rulesNotApplied = live.rulesNotApplied,
            )
        }
    }
}

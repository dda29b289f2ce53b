package com.drarano.tune

import com.drarano.db.ConfigEntry

/**
 * One tune-set — the concrete `configs` values one attempt applies.
 */
data class TuneSet(
    val enabled: Boolean,
    val protocol: String,
    val browser: String,
    val domain: String,
    val junkDelayMinMs: Int,
    val junkDelayMaxMs: Int,
    val useIPackets: Boolean,
) {
    /**
     * stockOf copies the entry's own fields, so a candidate equal to it changes nothing when
     * applied.
     */
    companion object {
        /** The tune-set the entry itself carries — the candidate that is not a change. */
        fun stockOf(entry: ConfigEntry) = TuneSet(
            entry.maskingEnabled, entry.protocol, entry.browser, entry.domain,
            entry.junkDelayMinMs, entry.junkDelayMaxMs, entry.useIPackets,
        )
    }
}

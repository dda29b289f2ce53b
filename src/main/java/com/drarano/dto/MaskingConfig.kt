package com.drarano.dto

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.drarano.db.ConfigEntry

/**
 * Masking settings bundle handed along with a config.
 *
 * Built by [from] from the per-entry masking settings and the log level, and
 * serialized to JSON by [toJson].
 */
data class MaskingConfig(
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("protocol") val protocol: String,
    @SerializedName("browser") val browser: String,
    @SerializedName("domain") val domain: String,
    @SerializedName("junkDelayMinMs") val junkDelayMinMs: Int,
    @SerializedName("junkDelayMaxMs") val junkDelayMaxMs: Int,
    @SerializedName("useIPackets") val useIPackets: Boolean,
    /** Config version reference of the entry; empty when the entry has none. */
    @SerializedName("configVersionRef") val configVersionRef: String,
    @SerializedName("logLevel") val logLevel: String,
) {
    /** Serializes this bundle to JSON. */
    fun toJson(): String = GSON.toJson(this)

    companion object {
        // A null configVersionRef is mapped to "" in from(), so the key is never dropped, since
        // Gson omits null fields by default. Gson is thread-safe, so one shared instance serves
        // every toJson call.
        private val GSON = Gson()

        /**
         * Snapshots the per-entry masking flags and the given log level into a
         * bundle for the given [entry].
         */
        fun from(entry: ConfigEntry, logLevel: String): MaskingConfig = MaskingConfig(
            enabled = entry.maskingEnabled,
            protocol = entry.protocol,
            browser = entry.browser,
            domain = entry.domain,
            junkDelayMinMs = entry.junkDelayMinMs,
            junkDelayMaxMs = entry.junkDelayMaxMs,
            useIPackets = entry.useIPackets,
            configVersionRef = entry.configVersionRef ?: "",
            logLevel = logLevel,
        )
    }
}

package com.drarano.db

/**
 * A config together with the revision tag of the data it was read against.
 */
data class ConfigSnapshot(
    val entry: ConfigEntry,
    val revision: Long,
)

package com.drarano.db

/**
 * A config row's revision counter, bumped by the `config_revision_on_update` trigger on any
 * D6 column change.
 */
data class ConfigRevision(
    val configId: Long,
    val revision: Long,
)

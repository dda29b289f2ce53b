package com.drarano.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A config row's revision counter, bumped by the `config_revision_on_update` trigger on any
 * change to one of [ConfigRevisionTriggers.REVISION_FIELDS].
 */
@Entity(tableName = "config_revisions")
data class ConfigRevision(
    @PrimaryKey val configId: Long,
    val revision: Long,
)

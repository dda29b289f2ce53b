/*
 * Defines the Room row for a stored config. Its defaults let ConfigDuplicateRule.build omit id,
 * lastUpdated, expiresAt and sortIndex and still get a fresh record. When parentId resolves to an
 * existing row, ConfigDuplicateSource uses that row's engine instead of this one's.
 */
package com.drarano.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because id is left at 0 and marked autoGenerate, Room assigns a new key when the row is
 * inserted.
 */
@Entity(tableName = "configs")
data class ConfigEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    // Человекочитаемое имя конфига.
    val name: String,

    val type: ConfigType,

    val engine: Engine,

    val rawContent: String,

    val lastUpdated: Long = 0L,

    // Ссылка на родительскую запись; её engine имеет приоритет над собственным.
    val parentId: Long? = null,

    val isAlive: Boolean = false,

    val sortIndex: Int = 0,

    val expiresAt: Long = 0L,

    val profileId: Long? = null,

    val appSplitProfileId: Long? = null,

    val maskingEnabled: Boolean = false,

    val protocol: String = "quic",

    val browser: String = "chrome",

    val domain: String = "ozon.ru",

    val junkDelayMinMs: Int = 20,

    val junkDelayMaxMs: Int = 250,

    val useIPackets: Boolean = false,

    val configVersionRef: String? = null,

    val manualOrder: Int = 0,
)

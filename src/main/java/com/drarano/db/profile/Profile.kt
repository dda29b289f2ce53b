package com.drarano.db.profile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Profile — a named, scoped set of routing actions.
 *
 * Profiles replace the old bypass-sites / proxy-sites lists with a
 * structured model: each profile contains ordered actions (bypass /
 * proxy, ...) applied to targets (suffix / keyword / full / CIDR / etc.).
 *
 * Scopes:
 * - COMMON: visible to all connections.
 * - PER_CONNECTION: owned by one connection.
 *
 * A profile can be marked default.
 */
@Entity(
    tableName = "profiles",
    indices = [
        Index(value = ["is_default"]),
        Index(value = ["owner_connection_id"]),
    ],
)
/**
 * Only one row should have isDefault set, because markAsDefault clears every flag before setting
 * one. createdAt is taken when the object is built, not when it is inserted, and breaks ties after
 * is_default in list ordering.
 */
data class Profile(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "scope") val scope: ProfileScope,
    @ColumnInfo(name = "is_default") val isDefault: Boolean = false,

    /**
     * Connection that owns this profile.
     * - COMMON: null (visible everywhere).
     * - PER_CONNECTION: set to the connection id whose settings screen it belongs to.
     */
    @ColumnInfo(name = "owner_connection_id") val ownerConnectionId: Long? = null,

    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
)

package com.drarano.db.profile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * ProfileAction — one rule within a profile.
 *
 * [orderIndex] determines evaluation order within a profile.
 *
 * For PROXY actions, [proxyConnectionId] links to the connection
 * to route through.
 */
@Entity(
    tableName = "profile_actions",
    foreignKeys = [
        ForeignKey(
            entity = Profile::class,
            parentColumns = ["id"],
            childColumns = ["profile_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["profile_id"]),
    ],
)
/**
 * Deleting a profile deletes its actions through the cascade, and an action whose profileId names
 * no profile violates the foreign key. Nothing makes (profile_id, order_index) unique, so two
 * actions may share an orderIndex.
 */
data class ProfileAction(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(name = "profile_id") val profileId: Long,
    @ColumnInfo(name = "order_index") val orderIndex: Int,
    @ColumnInfo(name = "action") val action: ActionType,

    /** Target connection for PROXY actions. Null for non-PROXY. */
    @ColumnInfo(name = "proxy_connection_id") val proxyConnectionId: Long? = null,
)

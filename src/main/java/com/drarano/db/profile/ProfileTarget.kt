/*
 * Room entity for one row of profile_targets, owned by a ProfileAction through action_id. Deleting
 * the action also deletes its targets through the cascade rule.
 */
package com.drarano.db.profile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single match rule attached to a [ProfileAction].
 *
 * [geoSource] and [geoKind] only apply when [targetType] == GEO.
 */
@Entity(
    tableName = "profile_targets",
    foreignKeys = [ForeignKey(
        entity = ProfileAction::class,
        parentColumns = ["id"],
        childColumns = ["action_id"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("action_id")]
)
/**
 * An id of 0 lets Room generate the key on insert, and non-GEO rows leave the geo columns null.
 */
data class ProfileTarget(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(name = "action_id") val actionId: Long,
    @ColumnInfo(name = "target_type") val targetType: TargetType,
    val value: String,
    @ColumnInfo(name = "geo_source") val geoSource: GeoSource? = null,
    @ColumnInfo(name = "geo_kind") val geoKind: GeoKind? = null,
)

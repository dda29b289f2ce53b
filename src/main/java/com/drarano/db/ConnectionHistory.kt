/*
 * Room row logging one connection session for a config entry: outcome, byte counts, start and stop
 * times.
 */
package com.drarano.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the parent ConfigEntry deletes its history rows; the index on configEntryId keeps that
 * cascade off full table scans.
 */
@Entity(
    tableName = "connection_history",
    foreignKeys = [ForeignKey(
        entity = ConfigEntry::class,
        parentColumns = ["id"],
        childColumns = ["configEntryId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("configEntryId")]
)
data class ConnectionHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val configEntryId: Long,
    val success: Boolean = false,
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
    val startTime: Long = System.currentTimeMillis(),
    val stopTime: Long = 0
)

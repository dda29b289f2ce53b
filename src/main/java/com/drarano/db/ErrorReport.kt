/*
 * Room row for one error: type, engine, message, optional details, and a sent flag starting false.
 */
package com.drarano.db

import android.os.Build
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Timestamp and API level default to values read when the object is built.
 */
@Entity(tableName = "error_reports")
data class ErrorReport(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val engine: String,
    val message: String,
    val details: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val androidApi: Int = Build.VERSION.SDK_INT,
    val deviceId: String = "",
    val sent: Boolean = false
)

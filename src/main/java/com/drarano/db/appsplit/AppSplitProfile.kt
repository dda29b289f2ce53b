package com.drarano.db.appsplit

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.drarano.db.SettingsStore

/**
 * App-split profile: an EXCLUDE list and/or INCLUDE list.
 *
 * [mode] determines which list [activePackages] returns:
 * - EXCLUDE: [excludePackages]
 * - INCLUDE: [includePackages]
 */
@Entity(tableName = "app_split_profiles", indices = [Index("is_default")])
data class AppSplitProfile(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    /** Human-readable name shown in the UI */
    val name: String,

    /** Whether this is the active/default profile */
    @ColumnInfo(name = "is_default") val isDefault: Boolean = false,

    /** EXCLUDE or INCLUDE mode — controls how [activePackages] is read */
    val mode: SettingsStore.SplitMode = SettingsStore.SplitMode.EXCLUDE,

    /** Package names used in EXCLUDE mode; ignored in INCLUDE mode */
    @ColumnInfo(name = "exclude_packages") val excludePackages: Set<String> = emptySet(),

    /** Package names used in INCLUDE mode; ignored in EXCLUDE mode */
    @ColumnInfo(name = "include_packages") val includePackages: Set<String> = emptySet(),

    /** Creation timestamp */
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
) {
    /** The active packages depending on mode */
    val activePackages: Set<String>
        get() = if (mode == SettingsStore.SplitMode.INCLUDE) includePackages else excludePackages
}

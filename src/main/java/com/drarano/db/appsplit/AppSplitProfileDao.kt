package com.drarano.db.appsplit

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * DAO for [AppSplitProfile].
 * Room generates the implementation.
 */
@Dao
interface AppSplitProfileDao {

    /** Observe all profiles, default first */
    @Query("SELECT * FROM app_split_profiles ORDER BY is_default DESC, created_at DESC")
    fun observeAll(): Flow<List<AppSplitProfile>>

    /** Get the current default profile (one-shot) */
    @Query("SELECT * FROM app_split_profiles WHERE is_default = 1 LIMIT 1")
    suspend fun getDefault(): AppSplitProfile?

    /** Get a profile by ID */
    @Query("SELECT * FROM app_split_profiles WHERE id = :id")
    suspend fun getById(id: Long): AppSplitProfile?

    /** Get all profiles as one-shot snapshot */
    @Query("SELECT * FROM app_split_profiles ORDER BY is_default DESC, created_at DESC")
    suspend fun getAll(): List<AppSplitProfile>

    /** Insert a profile. Returns the generated row ID. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(profile: AppSplitProfile): Long

    /** Update an existing profile */
    @Update
    suspend fun update(profile: AppSplitProfile)

    /** Delete a profile by ID */
    @Query("DELETE FROM app_split_profiles WHERE id = :id")
    suspend fun deleteById(id: Long)

    /** Clear isDefault on ALL profiles */
    @Query("UPDATE app_split_profiles SET is_default = 0")
    suspend fun clearAllDefaults()

    /** Mark a specific profile as default */
    @Query("UPDATE app_split_profiles SET is_default = 1 WHERE id = :id")
    suspend fun markAsDefault(id: Long)

    /** Count profiles */
    @Query("SELECT COUNT(*) FROM app_split_profiles")
    suspend fun count(): Int
}

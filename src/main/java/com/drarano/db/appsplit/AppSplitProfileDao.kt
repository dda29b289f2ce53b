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
    @Query("SELECT * FROM app_split ORDER BY isDefault DESC, createdAt DESC")
    fun observeAll(): Flow<List<AppSplitProfile>>

    /** Get the current default profile (one-shot) */
    @Query("SELECT * FROM app_split WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefault(): AppSplitProfile?

    /** Get a profile by ID */
    @Query("SELECT * FROM app_split WHERE id = :id")
    suspend fun getById(id: Long): AppSplitProfile?

    /** Get all profiles as one-shot snapshot */
    @Query("SELECT * FROM app_split ORDER BY isDefault DESC, createdAt DESC")
    suspend fun getAll(): List<AppSplitProfile>

    /** Insert a profile. Returns the generated row ID. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(profile: AppSplitProfile): Long

    /** Update an existing profile */
    @Update
    suspend fun update(profile: AppSplitProfile)

    /** Delete a profile by ID */
    @Query("DELETE FROM app_split WHERE id = :id")
    suspend fun deleteById(id: Long)

    /** Clear isDefault on ALL profiles */
    @Query("UPDATE app_split SET isDefault = 0")
    suspend fun clearAllDefaults()

    /** Mark a specific profile as default */
    @Query("UPDATE app_split SET isDefault = 1 WHERE id = :id")
    suspend fun markAsDefault(id: Long)

    /** Count profiles */
    @Query("SELECT COUNT(*) FROM app_split")
    suspend fun count(): Int
}

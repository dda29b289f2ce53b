/*
 * Room DAO over the profiles, profile_actions and profile_targets tables. Writes run as suspend
 * calls, and every insert uses REPLACE, so a row whose primary key already exists is overwritten.
 * Profile lists come back with the default first, then oldest created_at first. markAsDefault
 * chains clearAllDefaults, getById and updateProfile inside one transaction. The Flow readers emit
 * again whenever the queried tables change.
 */
package com.drarano.db.profile

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** DAO for profiles, actions, and targets. */
@Dao
interface ProfileDao {

    // ---------------------------------------------------------------------------
    // Profile CRUD
    // ---------------------------------------------------------------------------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile: Profile): Long

    /**
     * Matches the row by primary key; a profile whose id has no row changes nothing.
     */
    @Update
    suspend fun updateProfile(profile: Profile)

    /**
     * Deletes by primary key; the cascade on profile_actions removes the profile's actions with
     * it.
     */
    @Delete
    suspend fun deleteProfile(profile: Profile)

    /**
     * Same cascade as deleteProfile; an unknown id deletes nothing.
     */
    @Query("DELETE FROM profiles WHERE id = :id")
    suspend fun deleteProfileById(id: Long)

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getById(id: Long): Profile?

    @Query("SELECT * FROM profiles WHERE is_default = 1 LIMIT 1")
    suspend fun getDefault(): Profile?

    @Query("SELECT * FROM profiles ORDER BY is_default DESC, created_at ASC")
    fun observeAll(): Flow<List<Profile>>

    /**
     * Uses the same ordering as observeAll, restricted to one scope.
     */
    @Query("SELECT * FROM profiles WHERE scope = :scope ORDER BY is_default DESC, created_at ASC")
    fun observeByScope(scope: ProfileScope): Flow<List<Profile>>

    /** Profiles visible from a given connection: COMMON + this connection's PER_CONNECTION. */
    @Query("""
        SELECT * FROM profiles
        WHERE scope = 'COMMON'
           OR (scope = 'PER_CONNECTION' AND owner_connection_id = :connectionId)
        ORDER BY is_default DESC, created_at ASC
    """)
    /**
     * The scope literals must equal how ProfileScope is stored; renaming a constant would hide
     * those profiles here without any error. A PER_CONNECTION profile with a null owner never matches.
     */
    suspend fun getOwnedBy(connectionId: Long): List<Profile>

    /**
     * No WHERE clause: this resets the flag on every profile, whatever its scope.
     */
    @Query("UPDATE profiles SET is_default = 0")
    suspend fun clearAllDefaults()

    @Transaction
    suspend fun markAsDefault(id: Long) {
        clearAllDefaults()
        // If the id is unknown, the flags stay cleared and getDefault then returns null, e.g.
        // markAsDefault(99) with no row 99 leaves no default at all.
        val p = getById(id) ?: return
        // copy keeps the other columns, and updateProfile writes the whole row back.
        updateProfile(p.copy(isDefault = true))
    }

    // ---------------------------------------------------------------------------
    // Profile with actions (transactional read)
    // ---------------------------------------------------------------------------

    @Transaction
    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getWithActions(id: Long): ProfileWithActions?

    @Transaction
    @Query("SELECT * FROM profiles WHERE id = :id")
    fun observeWithActions(id: Long): Flow<ProfileWithActions?>

    // ---------------------------------------------------------------------------
    // ProfileAction CRUD
    // ---------------------------------------------------------------------------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAction(action: ProfileAction): Long

    @Update
    suspend fun updateAction(action: ProfileAction)

    @Delete
    suspend fun deleteAction(action: ProfileAction)

    /**
     * Removes every action of the profile but leaves the profile row itself.
     */
    @Query("DELETE FROM profile_actions WHERE profile_id = :profileId")
    suspend fun deleteActionsOf(profileId: Long)

    // ---------------------------------------------------------------------------
    // ProfileTarget CRUD
    // ---------------------------------------------------------------------------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTarget(target: ProfileTarget): Long

    /**
     * Returned ids follow the order of the input list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTargets(targets: List<ProfileTarget>): List<Long>

    @Delete
    suspend fun deleteTarget(target: ProfileTarget)

    /**
     * Removes every target of one action but leaves the action row itself.
     */
    @Query("DELETE FROM profile_targets WHERE action_id = :actionId")
    suspend fun deleteTargetsOf(actionId: Long)
}

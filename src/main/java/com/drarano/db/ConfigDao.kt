package com.drarano.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.drarano.tune.TuneSet
import kotlinx.coroutines.flow.Flow

@Dao
interface ConfigDao {

    /**
     * Ascending id puts the oldest entry first among entries that tie on manual order. Room
     * re-emits this Flow when configs changes.
     */
    @Query("SELECT * FROM configs ORDER BY manualOrder ASC, id ASC")
    fun getAllFlow(): Flow<List<ConfigEntry>>

    /**
     * One-shot companion to [getAllFlow], in the same ordering the live list uses
     * (manual order, then id).
     */
    @Query("SELECT * FROM configs ORDER BY manualOrder ASC, id ASC")
    suspend fun getAll(): List<ConfigEntry>

    @Query("SELECT * FROM configs WHERE id = :id")
    suspend fun getById(id: Long): ConfigEntry?

    /**
     * Reads the entry plus its revision, with an optional suspension point between
     * the two reads.
     *
     * Null when the entry is absent.
     */
    @androidx.room.Transaction
    suspend fun readSnapshot(
        id: Long,
        betweenHalves: suspend () -> Unit = {},
    ): ConfigSnapshot? {
        // The entry and its revision come from separate reads in one transaction, so betweenHalves
        // runs inside that transaction.
        val entry = getById(id) ?: return null
        betweenHalves()
        // The revision is kept with the entry so a later guarded write can tell whether the row
        // was written since.
        return ConfigSnapshot(entry = entry, revision = getRevision(id))
    }

    @Query("SELECT COALESCE((SELECT revision FROM config_revisions WHERE configId = :id), 0)")
    suspend fun getRevision(id: Long): Long

    /**
     * Writes the winning tune settings back to the entry of [snapshot]; true when
     * exactly one row was updated.
     */
    suspend fun writeWinner(snapshot: ConfigSnapshot, winner: TuneSet): Boolean =
        writeWinnerIfRevision(
            id = snapshot.entry.id,
            snapshotRevision = snapshot.revision,
            expectedRawContent = snapshot.entry.rawContent,
            maskingEnabled = winner.enabled,
            protocol = winner.protocol,
            browser = winner.browser,
            domain = winner.domain,
            junkDelayMinMs = winner.junkDelayMinMs,
            junkDelayMaxMs = winner.junkDelayMaxMs,
            useIPackets = winner.useIPackets,
            configVersionRef = ConfigVersionRef.compute(snapshot.entry.rawContent),
        ) == 1

    /**
     * Guarded writeback of the tuned settings: applies them only while the row is
     * still at [snapshotRevision] and still carries [expectedRawContent]; the revision trigger
     * bumps `revision`. Returns rows affected (0 or 1).
     */
    @Transaction
    @Query("""
        UPDATE configs SET
            maskingEnabled = :maskingEnabled, protocol = :protocol,
            browser = :browser, domain = :domain,
            junkDelayMinMs = :junkDelayMinMs, junkDelayMaxMs = :junkDelayMaxMs,
            useIPackets = :useIPackets, configVersionRef = :configVersionRef
        WHERE id = :id AND rawContent = :expectedRawContent
            AND COALESCE((SELECT revision FROM config_revisions WHERE configId = :id), 0) = :snapshotRevision
    """)
    /**
     * Every guarded write here bumps revision, so a snapshot taken before it no longer matches and
     * its writeback returns 0.
     */
    suspend fun writeWinnerIfRevision(
        id: Long, snapshotRevision: Long, expectedRawContent: String,
        maskingEnabled: Boolean, protocol: String, browser: String, domain: String,
        junkDelayMinMs: Int, junkDelayMaxMs: Int, useIPackets: Boolean,
        configVersionRef: String?,
    ): Int

    /**
     * Clears only the masking enable flag, bumping `revision` like every write.
     */
    @Query("UPDATE configs SET maskingEnabled = 0 WHERE id = :id")
    suspend fun clearMaskingEnabled(id: Long): Int

    /**
     * Detaches every entry bound to the profile in one statement. Revision is not bumped, so
     * outstanding snapshots stay valid.
     */
    @Query("UPDATE configs SET appSplitProfileId = NULL WHERE appSplitProfileId = :profileId")
    suspend fun clearAppSplitProfile(profileId: Long)

    /**
     * Revision is not bumped, so liveness changes never invalidate a pending writeback.
     */
    @Query("UPDATE configs SET isAlive = :alive WHERE id = :id")
    suspend fun updateIsAlive(id: Long, alive: Boolean)

    /**
     * Guarded edit commit: updates the masking-owned columns only when the stored
     * row still has [expectedRawContent]. Returns rows affected (0 = config was
     * replaced underneath the edit).
     */
    @Query("""
        UPDATE configs SET
            maskingEnabled = :maskingEnabled,
            browser = :browser, domain = :domain,
            junkDelayMinMs = :junkDelayMinMs, junkDelayMaxMs = :junkDelayMaxMs,
            useIPackets = :useIPackets, configVersionRef = :configVersionRef
        WHERE id = :id AND rawContent = :expectedRawContent
    """)
    /**
     * Unlike writeWinnerIfRevision, this checks content but not revision and leaves
     * protocol untouched. An unknown id also yields 0.
     */
    suspend fun updateMaskingIfContentMatches(
        id: Long, expectedRawContent: String,
        maskingEnabled: Boolean, browser: String, domain: String,
        junkDelayMinMs: Int, junkDelayMaxMs: Int, useIPackets: Boolean,
        configVersionRef: String?,
    ): Int

    /**
     * Returns 0 for an unknown id. Revision is not bumped.
     */
    @Query("UPDATE configs SET manualOrder = :value WHERE id = :id")
    suspend fun setManualOrder(id: Long, value: Int): Int

    /**
     * All orders commit together or not at all. Ids with no row are skipped silently, and an empty
     * map writes nothing.
     */
    @Transaction
    suspend fun setManualOrders(values: Map<Long, Int>) {
        values.forEach { (id, order) -> setManualOrder(id, order) }
    }

    /**
     * Child of [parentId] with the given raw content, if any.
     */
    @Query("SELECT * FROM configs WHERE parentId = :parentId AND rawContent = :rawContent LIMIT 1")
    suspend fun findChild(parentId: Long, rawContent: String): ConfigEntry?

    @Query("SELECT * FROM configs WHERE parentId = :parentId")
    suspend fun getChildren(parentId: Long): List<ConfigEntry>

    /**
     * Returns the new row id. With Room's default conflict strategy, a key clash throws instead of
     * replacing.
     */
    @Insert
    suspend fun insert(entry: ConfigEntry): Long

    /**
     * Writes every column from entry by primary key.
     */
    @Update
    suspend fun update(entry: ConfigEntry)

    @Delete
    suspend fun delete(entry: ConfigEntry)

    @Query("DELETE FROM configs WHERE parentId = :parentId")
    suspend fun deleteChildren(parentId: Long)

    /**
     * Null configEntryIds are excluded, so history rows without an entry never appear.
     */
    @Query("SELECT DISTINCT configEntryId FROM connection_history WHERE configEntryId IS NOT NULL")
    suspend fun getEntryIdsWithHistory(): List<Long>

    @Insert
    suspend fun insertHistory(h: ConnectionHistory): Long

    @Query("UPDATE connection_history SET bytesIn = :bytesIn, bytesOut = :bytesOut, stopTime = :stopTime WHERE id = :histId")
    suspend fun updateHistoryStop(histId: Long, stopTime: Long, bytesIn: Long, bytesOut: Long)

    @Query("UPDATE connection_history SET success = :success WHERE id = :histId")
    suspend fun updateHistorySuccess(histId: Long, success: Boolean)

    /** Deletes all but the newest history rows of the entry. */
    @Transaction
    @Query("DELETE FROM connection_history WHERE configEntryId = :entryId AND id NOT IN (SELECT id FROM connection_history WHERE configEntryId = :entryId ORDER BY startTime DESC LIMIT 60)")
    suspend fun pruneHistory(entryId: Long)
}

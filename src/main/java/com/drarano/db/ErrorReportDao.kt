/*
 * Stores error reports so that callers can insert them, read the oldest unsent reports in batches,
 * mark those batches sent by id, and cap the table with prune.
 */
package com.drarano.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ErrorReportDao {

    @Insert
    suspend fun insert(report: ErrorReport): Long

    /**
     * Returns the oldest first and at most 20, so each call after markSent moves on to the next
     * batch in timestamp order.
     */
    @Query("SELECT * FROM error_reports WHERE sent = 0 ORDER BY timestamp ASC LIMIT 20")
    suspend fun getUnsent(): List<ErrorReport>

    @Query("UPDATE error_reports SET sent = 1 WHERE id IN (:ids)")
    suspend fun markSent(ids: List<Long>)

    /**
     * Keeps the 100 newest by timestamp, sent or not.
     */
    @Query(
        "DELETE FROM error_reports WHERE id NOT IN (SELECT id FROM error_reports ORDER BY timestamp DESC LIMIT 100)"
    )
    suspend fun prune()
}

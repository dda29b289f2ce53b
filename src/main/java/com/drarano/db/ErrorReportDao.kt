package com.drarano.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ErrorReportDao {

    @Insert
    suspend fun insert(report: ErrorReport): Long

    @Query("SELECT * FROM error_reports WHERE sentAt IS NULL ORDER BY occurredAt ASC LIMIT 20")
    suspend fun getUnsent(): List<ErrorReport>

    /**
     * strftime('%s') gives whole epoch seconds, so sentAt holds milliseconds ending in 000.
     */
    @Query("UPDATE error_reports SET sentAt = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE id IN (:ids)")
    suspend fun markSent(ids: List<Long>)

    /**
     * Keeps the 100 newest by occurredAt, sent or not.
     */
    @Query(
        "DELETE FROM error_reports WHERE id NOT IN (SELECT id FROM error_reports ORDER BY occurredAt DESC LIMIT 100)"
    )
    suspend fun prune()
}

/*
 * Room access to the network_rules table: listAll returns rules sorted by order_index ascending,
 * and the other methods count, insert, update or delete rows.
 */
package com.drarano.db.profile

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface NetworkRuleDao {
    @Query("SELECT * FROM network_rules ORDER BY order_index ASC")
    fun listAll(): List<NetworkRule>

    @Query("SELECT COUNT(*) FROM network_rules")
    fun count(): Int

    @Insert
    fun insert(rule: NetworkRule): Long

    @Update
    fun update(rule: NetworkRule)

    @Delete
    fun delete(rule: NetworkRule)

    /**
     * Needs only the primary key, not a whole NetworkRule; an id matching no row deletes nothing.
     */
    @Query("DELETE FROM network_rules WHERE id = :id")
    fun deleteById(id: Long)
}

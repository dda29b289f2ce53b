/*
 * Chains a tie-breaker after a given comparator: only when it returns zero are entries ordered by
 * ascending id.
 */
package com.drarano

import com.drarano.db.ConfigEntry

import java.util.Comparator

// Remaining ties fall back to the id.
internal class FailoverSiblingThenById(
    private val previous: Comparator<ConfigEntry>
) : Comparator<ConfigEntry> {
    override fun compare(a: ConfigEntry, b: ConfigEntry): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.id, b.id)
    }
}

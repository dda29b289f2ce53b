/*
 * Wraps a previous comparator and, only when it reports a tie, orders the entries by ascending
 * sortIndex.
 */
package com.drarano

import com.drarano.db.ConfigEntry

import java.util.Comparator

internal class FailoverSiblingThenBySortIndex(
    private val previous: Comparator<ConfigEntry>
) : Comparator<ConfigEntry> {
    override fun compare(a: ConfigEntry, b: ConfigEntry): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.sortIndex, b.sortIndex)
    }
}

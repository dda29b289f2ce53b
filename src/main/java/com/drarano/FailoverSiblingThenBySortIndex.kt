package com.drarano

import com.drarano.db.ConfigEntry

import java.util.Comparator

internal class FailoverSiblingThenBySortIndex(
    private val previous: Comparator<ConfigEntry>
) : Comparator<ConfigEntry> {
    override fun compare(o: ConfigEntry, o1: ConfigEntry): Int {
        val result = previous.compare(o, o1)
        // Ties under the previous order fall to ascending sortIndex, smallest first.
        return if (result != 0) result else compareValues(o.sortIndex, o1.sortIndex)
    }
}

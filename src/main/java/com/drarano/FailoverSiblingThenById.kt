package com.drarano

import com.drarano.db.ConfigEntry

import java.util.Comparator

// Remaining ties fall back to the id.
internal class FailoverSiblingThenById(
    private val previous: Comparator<ConfigEntry>
) : Comparator<ConfigEntry> {
    override fun compare(o: ConfigEntry, o1: ConfigEntry): Int {
        val result = previous.compare(o, o1)
        // Ascending id, consulted only when alive state and sortIndex both tie.
        return if (result != 0) result else compareValues(o.id, o1.id)
    }
}

/*
 * Swaps the compareValues arguments so entries with isAlive true sort before those with false.
 */
package com.drarano

import com.drarano.db.ConfigEntry

import java.util.Comparator

// Alive entries sort first.
internal object FailoverSiblingAliveDescending : Comparator<ConfigEntry> {
    override fun compare(a: ConfigEntry, b: ConfigEntry): Int = compareValues(b.isAlive, a.isAlive)
}

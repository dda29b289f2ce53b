package com.drarano.tune

/** Clock seam returning the current time in milliseconds. */
interface TuneClock {
    /**
     * Callers depend only on this, so any clock can be substituted.
     */
    fun nowMs(): Long
}

package com.drarano

import android.os.SystemClock

import kotlin.ranges.coerceAtLeast

/**
 * In-memory guard for the diagnostic hold. Not persisted, so it does not
 * survive process death.
 */
object DiagnosticHold {

    @Volatile
    private var untilElapsedMs: Long = 0L

    fun arm(seconds: Int) {
        // Multiplying by 1000L widens to Long before the product, so large seconds cannot overflow
        // Int. elapsedRealtime keeps counting through deep sleep.
        untilElapsedMs = SystemClock.elapsedRealtime() + seconds * 1000L
    }

    fun active(): Boolean = SystemClock.elapsedRealtime() < untilElapsedMs

    /**
     * Clamped to 0 once expired or disarmed.
     */
    fun remainingMs(): Long = (untilElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)

    fun disarm() {
        untilElapsedMs = 0L
    }
}

package com.drarano

import android.content.Intent

// Adds the ping reading to a status intent; Long.MIN_VALUE means no reading
// and leaves the key absent.
internal class PingMsExtra(private val pingMs: Long) : Function1<Intent, Unit> {
    override fun invoke(intent: Intent) {
        // Any other value, including zero or negative, is written as a Long.
        if (pingMs != Long.MIN_VALUE) intent.putExtra("ping_ms", pingMs)
    }
}

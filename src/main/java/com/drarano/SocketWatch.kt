package com.drarano

import android.os.SystemClock
import android.util.Log

/**
 * Socket watch of the engine process: for [arm]'s seconds, every protect verdict of the core's sockets
 * goes to the log together with the core's WireGuard diagnostic from [setDiagSource].
 */
object SocketWatch {
    private const val TAG = "SocketWatch"

    @Volatile
    private var untilElapsedMs: Long = 0L

    @Volatile
    private var diagSource: () -> String = { "" }

    fun setDiagSource(source: () -> String) {
        diagSource = source
    }

    fun arm(seconds: Int) {
        untilElapsedMs = SystemClock.elapsedRealtime() + seconds * 1000L
    }

    fun onProtect(fd: Int, verdict: Boolean) {
        if (SystemClock.elapsedRealtime() >= untilElapsedMs) return
        val diag = runCatching { diagSource() }.getOrDefault("")
        val line = "protect fd=$fd verdict=$verdict wg=$diag"
        if (verdict) Log.i(TAG, line) else Log.w(TAG, line)
    }
}

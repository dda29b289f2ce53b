/*
 * Tracks Closeables so they can be closed together; anything armed after close() is closed at
 * once, and a failing close never stops the rest.
 */
package com.drarano.dnsresolve

import java.io.Closeable

class SocketGuard : Closeable {
    private val open = mutableListOf<Closeable>()
    private var closed = false
    fun arm(resource: Closeable) {
        // После close() новые ресурсы закрываются сразу, вне блокировки.
        val closeNow = synchronized(this) {
            if (closed) true else { open += resource; false }
        }
        if (closeNow) runCatching { resource.close() }
    }
    override fun close() {
        val snapshot: List<Closeable>
        // Snapshot and clear under the lock, so a repeated close() finds nothing left and closing
        // runs outside it.
        synchronized(this) { closed = true; snapshot = open.toList(); open.clear() }
        for (next in snapshot) runCatching { next.close() }
    }
}

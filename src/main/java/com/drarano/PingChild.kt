/*
 * Measures a TCP ping time to host and port, then shows it for the child's id.
 */
package com.drarano

import com.drarano.db.ConfigEntry
import com.drarano.engine.tcpPingMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.pingChild(host: String, port: Int, child: ConfigEntry) {
    val ms = tcpPingMs(host, port)
    // Adapter updates belong on the Android main thread.
    withContext(Dispatchers.Main) {
        adapter.updateServerPing(child.id, ms)
    }
}

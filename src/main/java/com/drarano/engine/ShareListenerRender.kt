/*
 * Decides whether a share listener exists for a lift snapshot and which address, port and
 * credentials it gets; suppression, a missing snapshot or a mode without sharing all yield null.
 */
package com.drarano.engine

import com.drarano.db.ProxyCredentials

object ShareListenerRender {

    const val ANY: String = "*"

    const val ANY_IPV4: String = "0.0.0.0"

    class Listener(
        val bindAddress: String,
        val port: Int,
        val credentials: ProxyCredentials?,
    )

    fun of(snapshot: LiftSnapshot?, suppressed: Boolean = false): Listener? {
        if (suppressed) return null
        if (snapshot == null) return null
        if (!snapshot.mode.hasShare) return null
        return Listener(
            bindAddress = bindAddress(snapshot.bindAddress),
            port = snapshot.port,
            credentials = snapshot.credentials,
        )
    }

    fun bindAddress(configured: String): String {
        return if (configured == ANY) ANY_IPV4 else configured
    }
}

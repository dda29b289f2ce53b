/*
 * A binder for when no network exists: it reports neither a network nor datagram binding, and
 * either bind call throws IllegalStateException instead of binding.
 */
package com.drarano.dnsresolve

import java.net.DatagramSocket
import java.net.Socket

/** Сети нет — сокет создавать отказываемся. */
internal object NoNetwork : NetworkBinder {
    override val available: Boolean get() = false
    override val canBindDatagram: Boolean get() = false

    override fun bind(socket: Socket): Unit = error("сети нет — сокет не создаётся")
    override fun bind(socket: DatagramSocket): Unit = error("сети нет — сокет не создаётся")
}

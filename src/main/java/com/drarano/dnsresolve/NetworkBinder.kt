package com.drarano.dnsresolve

import java.io.IOException
import java.net.DatagramSocket
import java.net.Socket

/**
 * Привязка сокетов DNS-запросов к сети.
 */
interface NetworkBinder {

    /** Есть ли вообще сеть для привязки. `false` ⇒ запросы не из чего слать. */
    val available: Boolean

    /**
     * Можно ли привязать `DatagramSocket`; если нет, запросы идут по TCP через тот же [bind].
     */
    val canBindDatagram: Boolean

    @Throws(IOException::class)
    fun bind(socket: Socket)

    /**
     * PhysicalNetworkBinder throws here unless canBindDatagram is true, so callers check it first.
     */
    @Throws(IOException::class)
    fun bind(socket: DatagramSocket)
}

package com.drarano.dnsresolve

import java.net.DatagramSocket
import java.net.Socket

/**
 * Маршрутизация по умолчанию: сокеты ни к чему не привязываются.
 */
object DefaultRoute : NetworkBinder {
    override fun bind(socket: DatagramSocket) {}

    override fun bind(socket: Socket) {}

    /**
     * Binding does nothing, so it can never be unavailable or fail.
     */
    override val available: Boolean
        get() = true

    override val canBindDatagram: Boolean
        get() = true
}

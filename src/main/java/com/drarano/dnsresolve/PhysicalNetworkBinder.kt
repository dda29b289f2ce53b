/*
 * Binds DNS query sockets to one Android Network, always reporting a network as available and
 * allowing datagram sockets only when sdkInt is at least 22.
 */
package com.drarano.dnsresolve

import android.net.Network
import android.os.Build
import java.io.IOException
import java.net.DatagramSocket
import java.net.Socket

/**
 * Привязка сокетов к конкретной [Network].
 *
 * [DatagramSocket] привязывается только с API 22 ([sdkInt]).
 */
class PhysicalNetworkBinder(
    private val network: Network,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) : NetworkBinder {

    @Throws(IOException::class)
    override fun bind(socket: Socket) {
        network.bindSocket(socket)
    }

    @Throws(IOException::class)
    override fun bind(socket: DatagramSocket) {
        // Below API 22 this throws IllegalStateException before binding, so sdkInt 21 fails here
        // while 22 passes on to bindSocket.
        check(canBindDatagram) { "bindSocket(DatagramSocket) требует API 22, здесь sdkInt=$sdkInt" }
        network.bindSocket(socket)
    }

    override val available: Boolean get() = true

    /**
     * LOLLIPOP_MR1 is API 22.
     */
    override val canBindDatagram: Boolean get() = sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1
}

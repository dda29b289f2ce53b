package com.drarano

import android.net.Network

// Counts the addresses a name resolves to over the tunnel network.
internal class TunnelNameLookupProbe(private val tunnel: Network) : () -> Int {
    /**
     * A failed lookup throws rather than returning zero, and the call blocks on network I/O.
     */
    override fun invoke(): Int = tunnel.getAllByName("example.com").size
}

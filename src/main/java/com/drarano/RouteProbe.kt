package com.drarano

import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Route/address probe.
 *
 * [reachableAny] runs against the real OS routing table (a UDP `connect()` performs a real
 * route lookup and never sends a packet); [isGloballyRoutableV6] is a pure predicate on the
 * source address the kernel picked for an IPv6 route.
 */
object RouteProbe {
    /**
     * No packet is sent, so the port only has to be a valid destination port.
     */
    const val PROBE_PORT = 1
    /**
     * Several hosts per family, so one host without a route does not make the whole family look
     * unreachable.
     */
    // The system properties com.drarano.route.probe.v4 / .v6 (comma separated) point runs and tests at this machine.
    val V4_HOSTS = System.getProperty("com.drarano.route.probe.v4")?.split(',')
        ?: listOf("1.1.1.1", "8.8.8.8", "9.9.9.9", "208.67.222.222")
    val V6_HOSTS = System.getProperty("com.drarano.route.probe.v6")?.split(',')
        ?: listOf("2606:4700:4700::1001", "2001:4860:4860::8888", "2620:fe::fe")

    /** True if any host in [hosts] has a usable route. [prepare] configures the socket
     *  before it is connected. */
    fun reachableAny(hosts: List<String>, prepare: (DatagramSocket) -> Unit): Boolean =
        hosts.any { usableRouteTo(it, prepare) }

    // A UDP connect sends no packets; the route is usable unless the destination is IPv6
    // and the chosen local address lies outside the global-unicast block. Any failure
    // counts as unusable.
    private fun usableRouteTo(host: String, prepare: (DatagramSocket) -> Unit): Boolean =
        runCatching {
            // use closes the socket even when prepare or connect throws.
            DatagramSocket().use { socket ->
                prepare(socket)
                val address = InetAddress.getByName(host)
                socket.connect(InetSocketAddress(address, PROBE_PORT))
                // A v6 route is usable only if the kernel source-routes from a GUA
                // (fe80, ::1, etc. are not globally routed).
                address !is Inet6Address || isGloballyRoutableV6(socket.localAddress)
            }
        }.getOrDefault(false)

    // 2000::/3 (the global-unicast block). fe80::/10 link-local and ::1 loopback sit outside
    // it; the top three bits of byte 0 are 001 for any address in 2000::/3.
    fun isGloballyRoutableV6(address: InetAddress?): Boolean =
        address is Inet6Address && (address.address[0].toInt() and 0xE0) == 0x20

    /**
     * An empty prepare leaves the socket unconfigured, so this checks the default route.
     */
    fun defaultRouteHasIpv6(): Boolean = reachableAny(V6_HOSTS) { }
}

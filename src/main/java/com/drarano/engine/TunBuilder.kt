/*
 * Builds a VPN interface through the platform builder while recording the configuration, so that
 * it can later be compared against a running interface. Each setter calls the Builder first and
 * records the value only after that call returns, so a call that throws leaves the record
 * unchanged. Setters return this for chaining, and spec takes a snapshot of the record as a
 * TunSpec.
 */
package com.drarano.engine

import android.content.pm.PackageManager
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor

/**
 * Wraps the platform [VpnService.Builder]: each setter is forwarded to the
 * real Builder and the value is recorded, so [spec] reports exactly what was
 * configured.
 */
class TunBuilder(val builder: VpnService.Builder) {
    private var session: String? = null
    /**
     * Null means the value was never set, so spec can tell an unset value apart from one that was
     * set.
     */
    private var mtu: Int? = null
    private var blocking: Boolean? = null
    private var metered: Boolean? = null
    private val addresses = linkedSetOf<String>()
    private val routes = linkedSetOf<String>()
    /**
     * A list, so repeated DNS servers and their order are kept.
     */
    private val dns = mutableListOf<String>()
    private val allowed = linkedSetOf<String>()
    private val disallowed = linkedSetOf<String>()

    fun setSession(value: String) = apply { builder.setSession(value); session = value }
    fun setMtu(value: Int) = apply { builder.setMtu(value); mtu = value }
    fun setBlocking(value: Boolean) = apply { builder.setBlocking(value); blocking = value }
    fun setMetered(value: Boolean) = apply { builder.setMetered(value); metered = value }
    // Passed through without being recorded in the spec.
    fun setUnderlyingNetworks(networks: Array<Network>?) = apply {
        builder.setUnderlyingNetworks(networks)
    }

    fun addAddress(address: String, prefix: Int) = apply {
        builder.addAddress(address, prefix); addresses += "$address/$prefix"
    }
    fun addRoute(address: String, prefix: Int) = apply {
        builder.addRoute(address, prefix); routes += "$address/$prefix"
    }
    fun addDnsServer(address: String) = apply { builder.addDnsServer(address); dns += address }

    /**
     * If the Builder throws for an unknown package, the package is not recorded.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun addAllowedApplication(pkg: String) = apply {
        builder.addAllowedApplication(pkg); allowed += pkg
    }
    @Throws(PackageManager.NameNotFoundException::class)
    fun addDisallowedApplication(pkg: String) = apply {
        builder.addDisallowedApplication(pkg); disallowed += pkg
    }

    /** Same semantics as [VpnService.Builder.establish] — null if VPN not prepared. */
    fun establish(): ParcelFileDescriptor? = builder.establish()

    /**
     * The collections are copied, so later setter calls do not change a spec that was already
     * returned.
     */
    internal fun spec(): TunSpec = TunSpec(
        session = session,
        mtu = mtu,
        blocking = blocking,
        metered = metered,
        addresses = addresses.toSet(),
        routes = routes.toSet(),
        dns = dns.toList(),
        allowed = allowed.toSet(),
        disallowed = disallowed.toSet(),
    )
}

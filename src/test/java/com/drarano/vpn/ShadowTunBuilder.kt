package com.drarano.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The host part Robolectric lacks: [VpnService.Builder.establish] gets a descriptor (a file stands in
 * for the TUN); the String forms of the address setters rely on Android's
 * `InetAddress.parseNumericAddress` and the per-app setters on the system package service, neither
 * of which the host has, so they accept what the service passes.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = real

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established++
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** How many TUN interfaces were established. */
        @JvmStatic
        var established = 0
    }
}

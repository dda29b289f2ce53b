package com.drarano

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// A network counts as physical when it has internet capability and is not a VPN.
internal class PhysicalNetworkCheck(private val cm: ConnectivityManager) : Function1<Network, Boolean> {
    override fun invoke(net: Network): Boolean {
        val caps = cm.getNetworkCapabilities(net)
        // Null capabilities count as not physical, and requiring NOT_VPN keeps every VPN network
        // out.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }
}

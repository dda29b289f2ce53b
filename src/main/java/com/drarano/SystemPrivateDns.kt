package com.drarano

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

/**
 * Reads the system-level "Private DNS" mode from Android's
 * `LinkProperties`.
 *
 * `LinkProperties.isPrivateDnsActive` / `privateDnsServerName` are
 * available since API 28; below that [Mode.UNSUPPORTED] is returned.
 */
object SystemPrivateDns {

    /**
     * The three system modes plus a synthetic [UNSUPPORTED] for
     * pre-API 28.
     */
    enum class Mode { OFF, AUTOMATIC, STRICT, UNSUPPORTED }

    data class Status(val mode: Mode, val hostname: String?) {
        /**
         * False for both OFF and UNSUPPORTED.
         */
        val isActive: Boolean get() = mode == Mode.AUTOMATIC || mode == Mode.STRICT
    }

    /**
     * Look up the active network's LinkProperties and decode Private
     * DNS state. When there is no active network, we walk all networks
     * and pick the first one with NET_CAPABILITY_INTERNET and
     * NET_CAPABILITY_NOT_VPN.
     */
    fun query(ctx: Context): Status {
        // Returns early so older devices never query networks when decode would report UNSUPPORTED
        // anyway.
        if (Build.VERSION.SDK_INT < 28) return Status(Mode.UNSUPPORTED, null)
        // A missing service, no usable network or no LinkProperties are all reported as OFF, not
        // UNSUPPORTED. Callers cannot tell "unknown" from "disabled".
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return Status(Mode.OFF, null)
        val active = cm.activeNetwork
        // The fallback scan runs only when there is no active network. An active VPN network is
        // used as-is, without the NOT_VPN filter.
        val target: Network = active
            ?: cm.allNetworks.firstOrNull { n ->
                val caps = cm.getNetworkCapabilities(n)
                caps != null &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
            ?: return Status(Mode.OFF, null)
        val lp: LinkProperties = cm.getLinkProperties(target) ?: return Status(Mode.OFF, null)
        return decode(lp)
    }

    /**
     * Decodes Private DNS state from the given LinkProperties.
     */
    fun decode(lp: LinkProperties): Status {
        // Repeated here because decode is public and may be called directly.
        if (Build.VERSION.SDK_INT < 28) return Status(Mode.UNSUPPORTED, null)
        val active = lp.isPrivateDnsActive
        val host = lp.privateDnsServerName
        return when {
            // When inactive, the hostname is dropped even if one is set.
            !active -> Status(Mode.OFF, null)
            // Active + null hostname = "Automatic".
            host == null -> Status(Mode.AUTOMATIC, null)
            // Active + non-null hostname = "Strict" — the user pinned
            // a specific resolver.
            else -> Status(Mode.STRICT, host)
        }
    }
}

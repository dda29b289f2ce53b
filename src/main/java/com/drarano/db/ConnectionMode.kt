package com.drarano.db

/**
 * Connection mode determines which interfaces are started.
 *
 * - VPN: TUN interface only
 * - VPN_PROXY: TUN + shared proxy inbound
 * - PROXY_ONLY: shared proxy inbound without TUN
 */
enum class ConnectionMode(val hasTun: Boolean, val hasShare: Boolean) {
    VPN(hasTun = true, hasShare = false),
    VPN_PROXY(hasTun = true, hasShare = true),
    PROXY_ONLY(hasTun = false, hasShare = true);

    companion object {
        val DEFAULT = VPN

        /**
         * The name must match exactly, including case. Null or unknown input gives null rather
         * than DEFAULT, so the caller picks the fallback.
         */
        fun parse(raw: String?): ConnectionMode? {
            if (raw == null) return null
            return values().firstOrNull { it.name == raw }
        }

        /**
         * Migration helper for the legacy proxy-enabled flag:
         * `true` maps to VPN_PROXY, otherwise to VPN.
         */
        fun fromLegacyProxyEnabled(proxyEnabled: Boolean): ConnectionMode =
            if (proxyEnabled) VPN_PROXY else VPN
    }
}

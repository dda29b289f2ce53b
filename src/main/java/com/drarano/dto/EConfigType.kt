package com.drarano.dto

/** Supported proxy protocol types. */
enum class EConfigType(val protocolScheme: String) {
    VLESS("vless://"),
    VMESS("vmess://"),
    SHADOWSOCKS("ss://"),
    TROJAN("trojan://"),
    HYSTERIA2("hysteria2://"),
    WIREGUARD("wireguard://"),
    TRUSTTUNNEL("tt://"),
    ;

    companion object {
        /**
         * Resolves the protocol type from a raw config URI by its scheme prefix,
         * or null when the URI doesn't match any supported protocol.
         */
        fun fromUri(uri: String): EConfigType? =
            entries.firstOrNull { uri.startsWith(it.protocolScheme) }
    }
}

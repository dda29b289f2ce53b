/*
 * Reads a WireGuard or AmneziaWG text config through AwgConf and writes its interface and peer
 * values as one mihomo wireguard proxy entry, then passes that entry to
 * MihomoConfig.wrapProxyBlock behind a __mihomo__ marker line. convert looks up required keys by
 * lowercase names, splits the endpoint with splitEndpoint, and throws IllegalArgumentException on
 * anything missing or malformed.
 */
package com.drarano.parsing

import com.drarano.MihomoConfig

/**
 * Turns a WireGuard / AmneziaWG `.conf` into a mihomo config with one `type: wireguard` proxy.
 *
 * The AmneziaWG keys of `[Interface]` go into the proxy's `amnezia-wg-option` block; a 3.x
 * generation declares `version: 3` there.
 */
object AwgToMihomoConverter {

    private const val DEFAULT_PROXY_NAME = "shimmer-peer"

    /**
     * The order of these keys sets the order of the lines in the amnezia-wg-option block.
     */
    private val AWG_OPTION_KEYS = AwgConf.LEGACY_PARAM_KEYS + AwgConf.V3_PARAM_KEYS + AwgConf.V31_FLAG_KEYS

    fun isWgConf(text: String): Boolean = AwgConf.isWgConf(text)

    /** True when the `[Interface]` of [raw] carries a non-blank i1..i5 packet. */
    fun hasIPackets(raw: String?): Boolean {
        val iface = AwgConf.interfaceSectionOrNull(raw) ?: return false
        // Only a present, non-blank value counts, so an interface with none of the I_FIELDS keys
        // gives false.
        return AwgConf.I_FIELDS.any { !iface[it].isNullOrBlank() }
    }

    /** The full mihomo YAML for [conf]; throws [IllegalArgumentException] on a config it cannot use. */
    fun convert(conf: String, proxyName: String = DEFAULT_PROXY_NAME): String {
        require(isWgConf(conf)) { "not a WireGuard config" }
        val sections = AwgConf.parse(conf)
        val iface = sections["interface"] ?: throw IllegalArgumentException("no [Interface] section")
        val peer = sections["peer"] ?: throw IllegalArgumentException("no [Peer] section")
        val privateKey = iface["privatekey"]?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("no PrivateKey")
        val publicKey = peer["publickey"]?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("no PublicKey")
        val (host, port) = splitEndpoint(peer["endpoint"] ?: throw IllegalArgumentException("no Endpoint"))
        // Entries drop their prefix length; the first without a colon is the IPv4 address and the
        // first with one the IPv6. At least one of the two must exist.
        val addresses = iface["address"].orEmpty().split(',').map { it.trim().substringBefore('/') }.filter { it.isNotEmpty() }
        val ipv4 = addresses.firstOrNull { ':' !in it }
        val ipv6 = addresses.firstOrNull { ':' in it }
        require(ipv4 != null || ipv6 != null) { "no Address" }

        val block = buildString {
            appendLine("name: ${quote(proxyName)}")
            appendLine("type: wireguard")
            appendLine("udp: true")
            appendLine("server: $host")
            appendLine("port: $port")
            ipv4?.let { appendLine("ip: $it") }
            ipv6?.let { appendLine("ipv6: ${quote(it)}") }
            appendLine("private-key: ${quote(privateKey)}")
            appendLine("public-key: ${quote(publicKey)}")
            peer["presharedkey"]?.takeIf { it.isNotBlank() }?.let { appendLine("pre-shared-key: ${quote(it)}") }
            // allowed-ips comes only from the peer, so an absent or empty list writes no line.
            peer["allowedips"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }?.let { ips ->
                appendLine("allowed-ips: [${ips.joinToString(", ") { quote(it) }}]")
            }
            iface["mtu"]?.toIntOrNull()?.let { appendLine("mtu: $it") }
            peer["persistentkeepalive"]?.toIntOrNull()?.let { appendLine("persistent-keepalive: $it") }
            // Only AmneziaWG keys with non-blank values are kept, so a plain WireGuard config gets
            // no amnezia-wg-option block.
            val options = AWG_OPTION_KEYS.mapNotNull { key -> iface[key]?.takeIf { it.isNotBlank() }?.let { key to it } }
            if (options.isNotEmpty()) {
                appendLine("amnezia-wg-option:")
                if (AwgConf.classify(conf).isGeneration3x) appendLine("  version: 3")
                for ((key, value) in options) {
                    // Keys listed in STR_FIELDS are quoted, and every other value is copied as it
                    // appears in the config.
                    val rendered = if (key in AwgConf.STR_FIELDS) quote(value) else value
                    appendLine("  $key: $rendered")
                }
            }
        }.trimEnd()
        // The trimEnd above drops the last newline from appendLine before the marker line is
        // prefixed.
        return MihomoConfig.wrapProxyBlock("__mihomo__\n$block")
    }

    /** `host:port` or `[v6]:port` of a peer Endpoint. */
    private fun splitEndpoint(endpoint: String): Pair<String, Int> {
        val s = endpoint.trim()
        val host: String
        val portText: String
        // "[fd00::1]:51820" gives host fd00::1 and port 51820; a missing ']' or a ']' not directly
        // followed by ':' fails the require.
        if (s.startsWith("[")) {
            val close = s.indexOf(']')
            require(close > 0 && s.startsWith(":", close + 1)) { "bad Endpoint" }
            host = s.substring(1, close)
            portText = s.substring(close + 2)
        } else {
            val colon = s.lastIndexOf(':')
            require(colon > 0) { "bad Endpoint" }
            host = s.substring(0, colon)
            portText = s.substring(colon + 1)
        }
        val port = portText.trim().toIntOrNull()
        // An empty host, a non-numeric port or a port outside 1..65535 all fail with the same
        // message.
        require(host.isNotBlank() && port != null && port in 1..65535) { "bad Endpoint" }
        return host to port
    }

    private fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

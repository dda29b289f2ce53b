@file:JvmName("DnsConfigKt")

package com.drarano.dto

import java.net.Inet6Address
import java.net.InetAddress

/**
 * Built-in preset: DNS-over-HTTPS to `8.8.8.8`.
 */
val DEFAULT_DNS: DnsConfig = DnsConfig(protocol = DnsProtocol.DOH, host = "8.8.8.8")

/**
 * Each label is 1 to 63 characters and starts and ends alphanumeric; a trailing dot fails.
 */
private val DNS_HOSTNAME = Regex(
    """^([A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$"""
)

/**
 * True when [host] is a structurally valid IPv4 literal, IPv6 literal, or DNS
 * hostname.
 */
fun isValidDnsHost(host: String): Boolean {
    val value = host.trim()
    // 253 characters is the longest textual DNS name.
    if (value.isEmpty() || value.length > 253) return false
    // IPv6 literals carry ':', which is never valid inside a hostname.
    if (':' in value) {
        val bare = value.removePrefix("[").removeSuffix("]")
        // Allowing only hex digits and colons keeps getByName parsing a literal instead of doing a
        // name lookup, and rejects zone ids and dotted IPv4-embedded forms like ::ffff:1.2.3.4.
        if (!bare.matches(Regex("[0-9a-fA-F:]+"))) return false
        return runCatching { InetAddress.getByName(bare) is Inet6Address }
            .getOrDefault(false)
    }
    // IPv4: four dot-separated octets, each 0..255.
    if (value.matches(Regex("[0-9.]+"))) {
        val octets = value.split('.')
        // Empty octets such as "1..2.3" fail, and leading zeros pass, since "010" parses to 10.
        return octets.size == 4 && octets.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }
    return DNS_HOSTNAME.matches(value)
}

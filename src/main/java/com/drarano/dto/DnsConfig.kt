package com.drarano.dto

/**
 * DNS settings.
 *
 * @property host an IPv4 / IPv6 literal or a hostname.
 */
data class DnsConfig(
    val protocol: DnsProtocol,
    val host: String,
    val port: Int? = null,
)

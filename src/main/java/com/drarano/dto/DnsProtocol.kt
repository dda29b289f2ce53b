package com.drarano.dto

/** DNS transports. */
enum class DnsProtocol(
    val label: String,
    /** Standard port of the transport. */
    val defaultPort: Int,
) {
    /**
     * The labels are display text, and each names the same port as defaultPort.
     */
    PLAIN("Обычный (UDP/53)", 53),
    DOT("DNS-over-TLS (853)", 853),
    DOH("DNS-over-HTTPS (443)", 443)
}

package com.drarano.parsing

/**
 * Decoded trust-tunnel configuration.
 */
data class DecodedTrustTunnel(
    val hostname: String,
    val addresses: List<String>,
    val server: String,
    val port: Int,
    val username: String,
    val password: String,
    val customSni: String? = null,
    val hasIpv6: Boolean = true,
    val skipVerification: Boolean = false,
    val certificatePresent: Boolean = false,
    /** "http2" (default) or "http3". */
    val upstreamProtocol: String = "http2",
    val antiDpi: Boolean = false,
    val clientRandomPrefixPresent: Boolean = false,
    val name: String? = null,
    val multiAddressTruncated: Boolean = false,
) {
    /** True when [upstreamProtocol] is "http3". */
    val quic: Boolean get() = upstreamProtocol == "http3"
}

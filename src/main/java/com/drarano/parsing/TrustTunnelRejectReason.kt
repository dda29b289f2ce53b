package com.drarano.parsing

/** Stable failure reasons for TrustTunnel import, as produced by [TrustTunnelDeepLink.decode]. */
enum class TrustTunnelRejectReason {
    MALFORMED_URI,            // unsupported outer shape, bad base64, truncated TLV
    UNSUPPORTED_VERSION,      // version > 1
    /**
     * Hostname, at least one address, username or password is absent.
     */
    MISSING_REQUIRED_FIELD,
    VALUE_FORMAT_OR_LIMIT,    // malformed value, wrong length, >64 addrs, bad UTF-8, protocol, host:port
    UNSUPPORTED_BEHAVIOUR,    // anti_dpi true, client_random_prefix present, cert without skip
    /**
     * Not produced by TrustTunnelDeepLink.decode.
     */
    SUBSCRIPTION_ENTRY_UNRECOGNIZED,
}

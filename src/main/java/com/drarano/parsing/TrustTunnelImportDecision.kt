package com.drarano.parsing

sealed class TrustTunnelImportDecision {
    /**
     * multiAddressTruncated is true when the link listed more than one address.
     */
    data class Accept(val multiAddressTruncated: Boolean) : TrustTunnelImportDecision()
    data class Reject(val reason: TrustTunnelRejectReason) : TrustTunnelImportDecision()
    /** Not a trusttunnel deep link at all. */
    object NotTrustTunnel : TrustTunnelImportDecision()
}

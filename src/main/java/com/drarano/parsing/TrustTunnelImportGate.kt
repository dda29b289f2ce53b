package com.drarano.parsing

object TrustTunnelImportGate {

    /**
     * Evaluate raw input for trusttunnel deep-link import. Non-trusttunnel URIs yield
     * [TrustTunnelImportDecision.NotTrustTunnel]. Plaintext `tt://` is decoded
     * with [TrustTunnelDeepLink].
     */
    fun evaluate(raw: String): TrustTunnelImportDecision {
        // Surrounding whitespace is tolerated, and the trimmed string is passed on so the
        // decoder's prefix check matches.
        val trimmed = raw.trim()
        if (!trimmed.startsWith("tt://")) {
            return TrustTunnelImportDecision.NotTrustTunnel
        }
        val result = TrustTunnelDeepLink.decode(trimmed)
        return if (result.isSuccess) {
            TrustTunnelImportDecision.Accept(multiAddressTruncated = result.getOrThrow().multiAddressTruncated)
        } else {
            // A failure without a reject reason falls back to MALFORMED_URI.
            val ex = result.exceptionOrNull() as? TrustTunnelRejectException
            TrustTunnelImportDecision.Reject(ex?.reason ?: TrustTunnelRejectReason.MALFORMED_URI)
        }
    }
}

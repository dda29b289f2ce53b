/*
 * Carries a TrustTunnelRejectReason; the message defaults to its enum name.
 */
package com.drarano.parsing

class TrustTunnelRejectException(
    val reason: TrustTunnelRejectReason,
    message: String = reason.name,
) : Exception(message)

package com.drarano.dnsresolve

import com.drarano.parsing.HostForm

/**
 * isUserLiteral is recomputed from host on each read and is never stored separately.
 */
data class LocatedEndpoint(
    val nodeName: String,
    val host: String,
    val hostRange: TextRange,
    val role: EndpointRole,
    val group: String?,
    val derived: List<DerivedSite>,
    val hostIsGlued: Boolean = false,
) {
    /** True when the host is written as an IP literal. */
    val isUserLiteral: Boolean get() = HostForm.isIpLiteral(host)
}

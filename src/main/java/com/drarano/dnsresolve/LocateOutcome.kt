/*
 * Locating yields found endpoints, or a rejection or degradation, each with a reason and detail.
 */
package com.drarano.dnsresolve

sealed interface LocateOutcome {
    data class Located(val endpoints: List<LocatedEndpoint>) : LocateOutcome

    data class Rejected(val reason: RejectReason, val detail: String) : LocateOutcome

    data class Degraded(val reason: DegradeReason, val detail: String) : LocateOutcome
}

package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings

/**
 * A stage's frozen flavor snapshot: the per-name chain schedule and the A/AAAA preference,
 * both derived from the same settings state.
 */
data class StageSnapshot(
    val plan: ChainSchedule.Plan,
    val preferred: AddressFamily,
) {
    companion object {
        /**
         * Both fields are computed together here, so every name in a stage sees the same plan and
         * preference.
         */
        fun of(state: EndpointDnsSettings.State, preferIpv6Endpoint: Boolean, networkHasIpv6Route: Boolean): StageSnapshot =
            StageSnapshot(
                plan = ChainSchedule.compute(state),
                preferred = FamilyRace.preferredFamily(preferIpv6Endpoint, networkHasIpv6Route),
            )
    }
}

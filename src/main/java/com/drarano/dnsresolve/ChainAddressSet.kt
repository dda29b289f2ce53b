/*
 * Adapts the resolver chain to AppHttpClient's address lookup. Each call computes a ChainSchedule
 * from the settings and runs a FamilyRace for the preferred family. It then logs the outcome and
 * returns the address literals.
 */
package com.drarano.dnsresolve

import com.drarano.DiagLog
import com.drarano.db.EndpointDnsSettings

class ChainAddressSet(
    private val chain: ResolverChain,
    private val settings: EndpointDnsSettings.State,
    private val preferIpv6: Boolean,
    private val networkHasIpv6Route: () -> Boolean,
    private val binder: NetworkBinder,
) : AppHttpClient.AddressSet {
    override suspend fun addressesOf(host: String, budgetMs: Int?): List<String> {
        val schedule = ChainSchedule.compute(settings)
        // The caller's budget can only shorten the schedule's name budget: 2000 against 5000 gives
        // 2000, and null keeps 5000.
        val deadlineMs = budgetMs?.let { minOf(schedule.nameBudgetMs, it) } ?: schedule.nameBudgetMs
        val outcome = FamilyRace(chain).resolve(
            name = host,
            preferred = FamilyRace.preferredFamily(preferIpv6, networkHasIpv6Route()),
            plan = schedule,
            binder = binder,
            budgetMs = deadlineMs,
        )
        DiagLog.info(SUBSCRIPTION_EVENT, *EndpointResolveEvent.chainFields("app", host, outcome))
        // When nothing resolves, the result is an empty list, not an exception.
        return outcome.resolved?.addresses?.map { it.literal } ?: emptyList()
    }

    companion object {
        const val SUBSCRIPTION_EVENT: String = "dns.subscription_resolve"
    }
}

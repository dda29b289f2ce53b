package com.drarano.engine

import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileWithActions
import com.drarano.dto.DnsConfig

/**
 * The source state read when building a mihomo document.
 */
interface MihomoBuildSources {
    fun activeProfile(): ProfileWithActions?

    /** Whether the network has an IPv6 route. */
    val networkHasIpv6Route: Boolean

    /** The custom nameserver list ([DnsConfig]). */
    val customDns: DnsConfig?

    /** The chosen mihomo log level. */
    val mihomoLogLevel: String

    /**
     * The profile is passed in rather than read here, so a plan can be built for any profile, or
     * for null.
     */
    fun parallelPlan(profile: ProfileWithActions?): ParallelOutbounds.Plan

    val lanBypass: Boolean

    val ruBypass: Boolean

    val bypassSitesDirect: Set<String>

    val bypassSitesProxy: Set<String>

    val preferIpv6Endpoint: Boolean
}

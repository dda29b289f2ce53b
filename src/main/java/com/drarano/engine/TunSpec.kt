package com.drarano.engine

/**
 * Snapshot of pending TUN builder state: session, MTU, blocking and metered flags,
 * addresses, routes, DNS servers and the allowed / disallowed application sets.
 * Two specs can be compared field by field through [firstDifference].
 */
internal data class TunSpec(
    val session: String?,
    val mtu: Int?,
    val blocking: Boolean?,
    val metered: Boolean?,
    val addresses: Set<String>,
    val routes: Set<String>,
    val dns: List<String>,
    val allowed: Set<String>,
    val disallowed: Set<String>,
) {
    /** Looks up a scalar field value by its name, or `null` for an unknown name. */
    fun scalar(field: String): Any? = when (field) {
        "session" -> session
        "mtu" -> mtu
        "blocking" -> blocking
        "metered" -> metered
        else -> null
    }

    /** Name of the first field that differs from [other], or `null` when equal. */
    fun firstDifference(other: TunSpec): String? = when {
        // Checks run in this order, so when several fields differ the earliest one listed here is
        // reported.
        session != other.session -> "session"
        mtu != other.mtu -> "mtu"
        blocking != other.blocking -> "blocking"
        metered != other.metered -> "metered"
        addresses != other.addresses -> "addresses"
        routes != other.routes -> "routes"
        // dns is a List, so the same servers in another order count as a difference; the set
        // fields ignore order.
        dns != other.dns -> "dns"
        allowed != other.allowed -> "allowed"
        disallowed != other.disallowed -> "disallowed"
        else -> null
    }
}

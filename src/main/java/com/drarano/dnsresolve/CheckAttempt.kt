package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings

/**
 * Одна попытка теста DNS.
 */
data class CheckAttempt(
    val layer: EndpointDnsSettings.LayerKind,
    val providerId: String,
    val family: AddressFamily,
    val outcome: CheckOutcome,
    val durationMs: Long?,
)

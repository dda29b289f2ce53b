package com.drarano.dnsresolve

/** Разобранный исход поездки транспорта. */
sealed class TransportOutcome {
    /** Ответ: адреса и TTL. */
    data class Answered(
        val addresses: List<ResolvedAddress>,
        val ttlSeconds: Long,
    ) : TransportOutcome()
    /** Отказ: причина и необязательная подробность `detail`. */
    data class Failed(val reason: FailureReason, val detail: String? = null) : TransportOutcome()
    /** Полезных адресов нет. */
    object NoAddresses : TransportOutcome()
}

package com.drarano.dnsresolve

/**
 * Ответ на один запрос: связка «семейство — адреса — сколько секунд ответ считаем живым».
 */
data class ResolvedName(
    val family: AddressFamily,
    val addresses: List<ResolvedAddress>,
    val ttlSeconds: Long,
)

package com.drarano.dnsresolve

/**
 * Один запрос транспорту: что резолвить, какое семейство адресов нужно и сколько ждать ответа.
 *
 * [attemptTimeoutMs] — окно одной попытки в миллисекундах.
 */
data class DnsRequest(
    val name: String,
    val family: AddressFamily,
    val attemptTimeoutMs: Int
)

package com.drarano.dnsresolve

/** Один адрес ответа: литерал и его семейство. */
data class ResolvedAddress(
    val literal: String,
    val family: AddressFamily,
)

package com.drarano.dnsresolve

/** The outcome for one hostname across all branches. */
data class NameOutcome(
    val resolved: ResolvedName?,
    val preferred: AddressFamily,
    val queried: Boolean,
    val windowMs: Int,
    val branches: Map<AddressFamily, ChainResult?>,
    val elapsedMs: Long,
    val cacheable: Boolean,
    val source: AddressSource = if (resolved == null) AddressSource.NONE else AddressSource.CHAIN,
)

package com.drarano.dnsresolve

/**
 * Where an address answer came from.
 */
enum class AddressSource {
    /** The resolver chain returned the addresses. */
    CHAIN,

    /** A cached answer was returned. */
    CACHE,

    /** The host was already an IP literal. */
    LITERAL,

    /** No usable address was found. */
    NONE,
}

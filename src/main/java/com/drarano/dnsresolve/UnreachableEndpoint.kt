package com.drarano.dnsresolve

/**
 * Адрес из TEST-NET-1 (RFC 5737): маршрута до этого диапазона в интернете нет.
 */
internal object UnreachableEndpoint {
    /**
     * Kept as a literal IP, so connecting needs no DNS lookup.
     */
    const val LITERAL: String = "192.0.2.1"
}

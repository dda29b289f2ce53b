package com.drarano.dnsresolve

import org.minidns.record.Record

/**
 * The address family a lookup targets, with the DNS record type queried for it.
 */
enum class AddressFamily(val recordType: Record.TYPE) {
    /**
     * V4 queries A records and V6 queries AAAA, cached under separate keys.
     */
    V4(Record.TYPE.A),
    V6(Record.TYPE.AAAA),
}

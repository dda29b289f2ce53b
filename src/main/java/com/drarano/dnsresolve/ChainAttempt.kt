/*
 * Records one resolver attempt: its layer, provider and start offset. The end offset and outcome
 * are set later within the module and are volatile for reads from other threads.
 */
package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings

class ChainAttempt(
    val layer: EndpointDnsSettings.LayerKind,
    val providerId: String,
    val startOffsetMs: Long,
) {
    @Volatile
    var endOffsetMs: Long? = null
        internal set

    @Volatile
    var outcome: TransportOutcome? = null
        internal set

    override fun toString(): String =
        "${layer.id}/$providerId@${startOffsetMs}ms -> ${outcome ?: "не завершена"}"
}

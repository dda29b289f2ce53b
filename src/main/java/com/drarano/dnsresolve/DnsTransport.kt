package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings

/**
 * Способ дотянуться до точки провайдера по одному слою DNS.
 *
 * Транспорт отвечает только за то, как запрос уходит на провод и как ответ или ошибка
 * превращаются в [TransportOutcome].
 */
interface DnsTransport {
    /** Слой, который обслуживает этот транспорт. */
    val layer: EndpointDnsSettings.LayerKind

    /**
     * Each call is one attempt bounded by `request.attemptTimeoutMs`, and its result or error
     * comes back as a TransportOutcome.
     */
    suspend fun query(
        endpoint: DnsProviderRegistry.ProviderEndpoint,
        request: DnsRequest,
        binder: NetworkBinder
    ): TransportOutcome
}

/*
 * Sends one DNS query over DNS over TLS and turns the reply into a TransportOutcome. query checks
 * its inputs and builds the wire message once. It then tries each provider address in order under
 * one shared deadline, using openTls for a fresh connection each time. It passes the socket to
 * exchangeLengthPrefixed and the response bytes to DnsWire.parse.
 */
package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings
import java.io.IOException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * DoT-слой: запрос [DnsWire] поверх TLS с префиксом длины, на каждый запрос своё соединение.
 */
class DotDnsTransport(
    private val identity: ServerIdentity.Identity = ServerIdentity.current(),
    private val socketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
) : DnsTransport {

    override val layer: EndpointDnsSettings.LayerKind
        get() = EndpointDnsSettings.LayerKind.DOT

    override suspend fun query(
        endpoint: DnsProviderRegistry.ProviderEndpoint,
        request: DnsRequest,
        binder: NetworkBinder,
    ): TransportOutcome {
        // A missing network, a missing server name or a name DnsWire.query rejects fails here,
        // before any connection is attempted.
        if (!binder.available) return TransportOutcome.Failed(FailureReason.NO_NETWORK)
        val tlsName = endpoint.tlsName
            ?: return TransportOutcome.Failed(FailureReason.PROTOCOL, "у слоя DoT нет имени сервера")
        val id = DnsWire.nextId()
        val wire = DnsWire.query(request.name, request.family, id)
            ?: return TransportOutcome.Failed(FailureReason.PROTOCOL, "имя непригодно для запроса")
        // All addresses share this one deadline, so each later address gets only the time still
        // left.
        val deadline = Deadline(request.attemptTimeoutMs)

        return runAttempt { guard ->
            var last: TransportOutcome = TransportOutcome.Failed(FailureReason.NETWORK, "у провайдера нет адресов")
            for (address in endpoint.literals) {
                if (deadline.expired()) return@runAttempt TransportOutcome.Failed(FailureReason.TIMEOUT)
                // runCatching turns any connect, exchange or parse exception into a failure for
                // this address, so the loop can continue.
                last = runCatching {
                    val socket = openTls(guard, binder, address, endpoint.port, tlsName, deadline)
                    val response = exchangeLengthPrefixed(socket, wire)
                    socket.close()
                    outcomeOf(DnsWire.parse(response, request.name, request.family, id))
                }.getOrElse { failureOf(it) }
                // An answer or a no-addresses result stops the search, while other failures fall
                // through to the next address.
                if (last is TransportOutcome.Answered || last is TransportOutcome.NoAddresses) return@runAttempt last
                // An IDENTITY failure ends the search at once and is not retried on other
                // addresses.
                if ((last as? TransportOutcome.Failed)?.reason == FailureReason.IDENTITY) return@runAttempt last
            }
            last
        }
    }

    /**
     * Открывает TLS-соединение через [ServerIdentity.connect]. Таймауты подключения и чтения
     * равны остатку дедлайна, но не меньше 1 мс; сокет сразу передаётся [guard].
     */
    @Throws(IOException::class)
    private fun openTls(
        guard: SocketGuard,
        binder: NetworkBinder,
        address: String,
        port: Int,
        tlsName: String,
        deadline: Deadline,
    ): SSLSocket {
        // If the deadline has 0 ms left, this still passes 1 ms, so connect and read never get a
        // zero timeout.
        val connectMs = deadline.remainingMs().coerceAtLeast(1)
        return ServerIdentity.connect(
            address, port, tlsName,
            connectMs, connectMs, binder, identity, socketFactory,
        ) { guard.arm(it) }
    }
}

package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Plain DNS (UDP с фолбэком на TCP).
 *
 * Если привязать `DatagramSocket` к сети нельзя, запрос идёт сразу по TCP.
 *
 * Ответ сверяется с id и именем запроса ([DnsWire.parse]). Усечённый UDP-ответ добирается через TCP.
 */
class PlainDnsTransport : DnsTransport {

    override val layer: EndpointDnsSettings.LayerKind = EndpointDnsSettings.LayerKind.PLAIN

    override suspend fun query(
        endpoint: DnsProviderRegistry.ProviderEndpoint,
        request: DnsRequest,
        binder: NetworkBinder,
    ): TransportOutcome {
        if (!binder.available) return TransportOutcome.Failed(FailureReason.NO_NETWORK)

        // One id serves every literal and the TCP retry, and each response is matched against it.
        val id = DnsWire.nextId()
        val message = DnsWire.query(request.name, request.family, id)
            ?: return TransportOutcome.Failed(FailureReason.PROTOCOL, "имя непригодно для запроса")
        // One budget covers all literals and both transports, and each socket gets only what
        // remains.
        val deadline = Deadline(request.attemptTimeoutMs)

        return runAttempt { guard ->
            var last: TransportOutcome = TransportOutcome.Failed(FailureReason.NETWORK, "у провайдера нет адресов")

            for (literal in endpoint.literals) {
                // Checked before each address, so a slow first address can leave no time for the
                // rest.
                if (deadline.expired()) {
                    return@runAttempt TransportOutcome.Failed(FailureReason.TIMEOUT)
                }
                // A literal that yields no address is skipped without changing last.
                val address = literalAddress(literal) ?: continue

                val frame = if (binder.canBindDatagram) {
                    overUdp(guard, binder, address, endpoint.port, message, deadline)
                } else {
                    overTcp(guard, binder, address, endpoint.port, message, deadline)
                }

                val outcome = when (frame) {
                    is Frame.Err -> frame.failed
                    is Frame.Bytes -> {
                        when (val parsed = DnsWire.parse(frame.raw, request.name, request.family, id)) {
                            DnsWire.Outcome.Truncated -> {
                                // Усечённый ответ — повторяем тот же запрос по TCP.
                                when (val full = overTcp(guard, binder, address, endpoint.port, message, deadline)) {
                                    is Frame.Err -> full.failed
                                    is Frame.Bytes -> outcomeOf(DnsWire.parse(full.raw, request.name, request.family, id))
                                }
                            }

                            else -> outcomeOf(parsed)
                        }
                    }
                }

                // Что сказал — это ответ; чего не сказал — идём к следующему ip.
                when (outcome) {
                    is TransportOutcome.Answered, is TransportOutcome.NoAddresses -> {
                        // An answer or an authoritative empty result ends the loop. Any other
                        // failure moves on to the next literal.
                        return@runAttempt outcome
                    }

                    else -> last = outcome
                }
            }
            // If no literal produced an outcome, this is the initial NETWORK failure.
            last
        }
    }

    // region сокеты

    /** Открыть UDP-сокет, отправить запрос и прочитать ответ. */
    private fun overUdp(
        guard: SocketGuard,
        binder: NetworkBinder,
        address: InetAddress,
        port: Int,
        message: ByteArray,
        deadline: Deadline,
    ): Frame = try {
        val socket = DatagramSocket()
        // Сокет сразу отдаётся сторожу, ещё до привязки к сети.
        guard.arm(socket)
        binder.bind(socket)
        // A soTimeout of 0 means waiting forever, so an expired budget becomes 1 ms instead.
        socket.soTimeout = deadline.remainingMs().coerceAtLeast(1)

        // connect() на дейтаграммный сокет лишь задаёт адрес для send()
        // и отсекает пакеты от других источников.
        socket.connect(address, port)
        socket.send(DatagramPacket(message, message.size))

        val buffer = ByteArray(4097)
        val datagram = DatagramPacket(buffer, buffer.size)
        socket.receive(datagram)
        // Only the received bytes are parsed, not the whole buffer.
        val raw = buffer.copyOf(datagram.length)
        socket.close()
        Frame.Bytes(raw)
    } catch (t: Throwable) {
        // Any failure, including a read timeout, becomes a Frame.Err rather than propagating.
        Frame.Err(failureOf(t))
    }

    /**
     * TCP — как UDP, но запрос и ответ идут с префиксом длины.
     */
    private fun overTcp(
        guard: SocketGuard,
        binder: NetworkBinder,
        address: InetAddress,
        port: Int,
        message: ByteArray,
        deadline: Deadline,
    ): Frame = try {
        val socket = Socket()
        // См. overUdp: сторож до привязки.
        guard.arm(socket)
        binder.bind(socket)
        // The same remaining budget bounds the connect and each read separately.
        val remaining = deadline.remainingMs().coerceAtLeast(1)
        socket.soTimeout = remaining
        socket.connect(InetSocketAddress(address, port), remaining)
        val raw = exchangeLengthPrefixed(socket, message)
        socket.close()
        Frame.Bytes(raw)
    } catch (t: Throwable) {
        Frame.Err(failureOf(t))
    }

    // endregion
}

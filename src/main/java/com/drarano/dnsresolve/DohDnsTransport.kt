/*
 * Sends one DNS query over HTTPS as a single HTTP/1.1 POST and turns the reply into a
 * TransportOutcome. query checks its inputs and builds the wire message once. It then tries each
 * provider address in order under one shared deadline, opening a fresh TLS socket through
 * ServerIdentity.connect for each. exchangeHttp writes the request, checks the status line and
 * reads the headers. It then picks one of three body readers: a fixed length, chunked pieces, or
 * everything until the server closes the connection.
 */
package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLSocketFactory

/**
 * DoH-слой: один запрос [DnsWire] методом POST с типом `application/dns-message` поверх HTTP/1.1.
 * Соединение закрывается после ответа (`Connection: close`), на каждый запрос своё соединение.
 */
class DohDnsTransport(
    private val identity: ServerIdentity.Identity = ServerIdentity.current(),
    private val socketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
) : DnsTransport {

    override val layer: EndpointDnsSettings.LayerKind
        get() = EndpointDnsSettings.LayerKind.DOH

    override suspend fun query(
        endpoint: DnsProviderRegistry.ProviderEndpoint,
        request: DnsRequest,
        binder: NetworkBinder,
    ): TransportOutcome {
        // These checks run before any socket is opened, so a missing network, a missing server
        // name or path, or a name DnsWire.query rejects returns a Failed outcome at once.
        if (!binder.available) return TransportOutcome.Failed(FailureReason.NO_NETWORK)
        val tlsName = endpoint.tlsName
            ?: return TransportOutcome.Failed(FailureReason.PROTOCOL, "у слоя DoH нет имени сервера")
        val httpPath = endpoint.httpPath
            ?: return TransportOutcome.Failed(FailureReason.PROTOCOL, "у слоя DoH нет пути запроса")
        // The id and wire bytes are built once and sent unchanged to every address, and parse
        // checks each reply against this same id, name and family.
        val id = DnsWire.nextId()
        val wire = DnsWire.query(request.name, request.family, id)
            ?: return TransportOutcome.Failed(FailureReason.PROTOCOL, "имя непригодно для запроса")
        // One deadline covers all addresses, so time spent on a slow first address is taken from
        // the later ones.
        val deadline = Deadline(request.attemptTimeoutMs)

        return runAttempt { guard ->
            var last: TransportOutcome = TransportOutcome.Failed(FailureReason.NETWORK, "у провайдера нет адресов")
            for (address in endpoint.literals) {
                if (deadline.expired()) return@runAttempt TransportOutcome.Failed(FailureReason.TIMEOUT)
                last = runCatching {
                    // Connect and read timeouts both get what is left of the deadline, raised to
                    // at least 1 ms, so 0 ms remaining still gives a 1 ms timeout instead of 0.
                    val connectMs = deadline.remainingMs().coerceAtLeast(1)
                    val socket = ServerIdentity.connect(
                        address, endpoint.port, tlsName,
                        connectMs, connectMs, binder, identity, socketFactory,
                    ) { guard.arm(it) }
                    // The Host header uses tlsName, the same name given to the TLS connection.
                    val response = exchangeHttp(socket, tlsName, httpPath, wire)
                    socket.close()
                    outcomeOf(DnsWire.parse(response, request.name, request.family, id))
                }.getOrElse { failureOf(it) }
                // An answer or a definite no-addresses result ends the search. Other failures move
                // on to the next address, and only the last one is reported.
                if (last is TransportOutcome.Answered || last is TransportOutcome.NoAddresses) return@runAttempt last
                // An IDENTITY failure is returned at once, and the remaining addresses are not
                // tried.
                if ((last as? TransportOutcome.Failed)?.reason == FailureReason.IDENTITY) return@runAttempt last
            }
            last
        }
    }

    /**
     * Один POST и разбор ответа. Любой статус, кроме 200, бросает [HttpStatusException];
     * тело читается по Content-Length, кусками при chunked или до закрытия соединения.
     */
    private fun exchangeHttp(
        socket: Socket,
        host: String,
        path: String,
        body: ByteArray,
    ): ByteArray {
        val request = buildString {
            append("POST ").append(path).append(" HTTP/1.1\r\n")
            append("Host: ").append(host).append("\r\n")
            append("Accept: application/dns-message\r\n")
            append("Content-Type: application/dns-message\r\n")
            append("Content-Length: ").append(body.size).append("\r\n")
            append("Connection: close\r\n\r\n")
        }
        val output = socket.getOutputStream()
        // The header is written as US-ASCII text and the raw DNS message follows it without any
        // encoding.
        output.write(request.toByteArray(StandardCharsets.US_ASCII))
        output.write(body)
        output.flush()

        val input = socket.getInputStream()
        val statusLine = readLine(input)
        // For "HTTP/1.1 200 OK" the second space-separated token is "200", which gives 200. A line
        // with no parsable second token gives null, and the message then quotes the whole line.
        val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
        if (status != 200) {
            throw HttpStatusException("DoH ответил статусом ${status ?: statusLine}")
        }

        // -1 means no usable length: either the header is absent or its value is not an integer.
        var contentLength = -1
        var chunked = false
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            // For "Content-Length: 60" the name is "content-length" and the value is "60". A line
            // without a colon gets an empty name and is ignored, and a repeated header keeps its
            // last value.
            val name = line.substringBefore(':', "").trim().lowercase()
            val value = line.substringAfter(':', "").trim()
            when (name) {
                "content-length" -> contentLength = value.toIntOrNull() ?: -1
                "transfer-encoding" -> chunked = value.lowercase().contains("chunked")
            }
        }
        // Chunked encoding wins over any Content-Length header.
        return when {
            chunked -> readChunked(input)
            contentLength in 0..DnsWire.MAX_MESSAGE_BYTES -> input.readExactly(contentLength)
            contentLength > DnsWire.MAX_MESSAGE_BYTES ->
                error("тело $contentLength Б сверх предела 4096")
            // без длины и без фрагментации: читаем до закрытия соединения, но не больше предела
            else -> readToEnd(input)
        }
    }

    /** Строка до \n без \r. Поток, закрытый до первого байта строки, даёт [EOFException]. */
    @Throws(IOException::class)
    private fun readLine(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            // Each byte becomes one char directly, with no charset decoding.
            val b = input.read()
            if (b < 0) {
                if (sb.isEmpty()) throw EOFException("ответ оборвался в заголовках")
                // If the stream ends partway through a line, the partial text is returned as the
                // line.
                break
            }
            if (b == '\n'.code) break
            // A '\r' is dropped wherever it appears, not only before '\n'.
            if (b != '\r'.code) sb.append(b.toChar())
            if (sb.length > MAX_HEADER_LINE) error("строка заголовка длиннее $MAX_HEADER_LINE")
        }
        return sb.toString()
    }

    @Throws(IOException::class)
    private fun readChunked(input: InputStream): ByteArray {
        val result = ByteArrayOutputStream()
        while (true) {
            // A size line "1a;ext" gives the token "1a", which parses as hex to 26 bytes.
            val sizeToken = readLine(input).substringBefore(';').trim()
            val size = sizeToken.toIntOrNull(16)
                ?: error("непригодный размер куска: $sizeToken")
            if (size == 0) break
            // The running total is checked before the chunk is read, so an oversized body fails
            // without buffering that chunk.
            if (result.size() + size > DnsWire.MAX_MESSAGE_BYTES) error("тело сверх предела 4096")
            result.write(input.readExactly(size))
            // This consumes the line break that ends each chunk's data.
            readLine(input)
        }
        return result.toByteArray()
    }

    @Throws(IOException::class)
    private fun readToEnd(input: InputStream): ByteArray {
        val result = ByteArrayOutputStream()
        val chunk = ByteArray(1024)
        while (true) {
            // This reads until end of stream, which the Connection: close header makes the server
            // send after the body.
            val n = input.read(chunk)
            if (n < 0) break
            if (result.size() + n > DnsWire.MAX_MESSAGE_BYTES) error("тело сверх предела 4096")
            result.write(chunk, 0, n)
        }
        return result.toByteArray()
    }

    private companion object {
        /**
         * The limit counts the chars kept in the line after '\r' is dropped.
         */
        const val MAX_HEADER_LINE = 4096
    }
}

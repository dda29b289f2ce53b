@file:JvmName("DnsTransportsKt")

package com.drarano.dnsresolve

import com.drarano.parsing.HostForm
import java.io.DataInputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Длина DNS-сообщения в stream-транспортах — два байта big-endian перед самим сообщением.
 */
private const val LENGTH_PREFIX_BYTES = 2

/**
 * Переводит исключение попытки в [TransportOutcome.Failed]: ошибки проверки сертификата —
 * IDENTITY, ошибки HTTP-статуса — PROTOCOL, таймауты — TIMEOUT, остальное — NETWORK.
 */
internal fun failureOf(failure: Throwable): TransportOutcome.Failed =
    when {
        // Identity failures are matched first, so a certificate problem is never reported as a
        // generic network failure.
        failure is SSLPeerUnverifiedException -> TransportOutcome.Failed(
            FailureReason.IDENTITY,
            failure.message
        )
        // Рукопожатие, сорванное проверкой цепи: CertificateException лежит среди причин.
        failure is SSLHandshakeException && hasCertificateCause(failure) -> TransportOutcome.Failed(
            FailureReason.IDENTITY,
            failure.message
        )
        // An HTTP status error means the server answered, so it counts as PROTOCOL, not NETWORK.
        failure is HttpStatusException -> TransportOutcome.Failed(
            FailureReason.PROTOCOL,
            failure.message
        )
        // SocketTimeoutException is also an InterruptedIOException. Both map to TIMEOUT, and the
        // narrower case simply comes first.
        failure is SocketTimeoutException -> TransportOutcome.Failed(
            FailureReason.TIMEOUT,
            failure.message
        )
        // Прерванный блокирующий ввод-вывод тоже считается таймаутом.
        failure is InterruptedIOException -> TransportOutcome.Failed(
            FailureReason.TIMEOUT,
            failure.message
        )
        else -> TransportOutcome.Failed(
            FailureReason.NETWORK,
            failure.message ?: failure.javaClass.simpleName
        )
    }

/**
 * Ищет [CertificateException] в цепочке причин, не глубже восьми звеньев.
 */
private tailrec fun hasCertificateCause(failure: Throwable?, hops: Int = 0): Boolean {
    // The hop limit stops the walk even if the causes form a loop.
    if (failure == null || hops >= 8) return false
    if (failure is CertificateException) return true
    return hasCertificateCause(failure.cause, hops + 1)
}

/**
 * Переводит исход разбора DNS-ответа в исход транспорта; усечённый и битый ответы — PROTOCOL.
 */
internal fun outcomeOf(outcome: DnsWire.Outcome): TransportOutcome = when (outcome) {
    is DnsWire.Outcome.Answered -> TransportOutcome.Answered(outcome.addresses, outcome.ttlSeconds)
    DnsWire.Outcome.NoAddresses -> TransportOutcome.NoAddresses
    // A truncated answer is treated as a failed attempt, not as an empty result.
    DnsWire.Outcome.Truncated -> TransportOutcome.Failed(FailureReason.PROTOCOL, "усечённый ответ")
    is DnsWire.Outcome.Malformed -> TransportOutcome.Failed(FailureReason.PROTOCOL, outcome.detail)
}

/**
 * Читает ровно [count] байтов из потока; при преждевременном конце потока бросает EOFException.
 */
internal fun InputStream.readExactly(count: Int): ByteArray =
    ByteArray(count).also { DataInputStream(this).readFully(it) }

/**
 * Одна stream-отправка запроса:
 *  1. в поток записываются одновременно префикс длины и тело запроса;
 *  2. читается префикс длины ответа;
 *  3. читается тело ответа этой длины.
 */
internal fun exchangeLengthPrefixed(socket: Socket, query: ByteArray): ByteArray {
    val out = socket.getOutputStream()
    val framed = ByteArray(LENGTH_PREFIX_BYTES + query.size)
    // Big-endian length prefix: a query of 300 bytes gives 0x01 0x2C.
    framed[0] = (query.size ushr 8 and 0xff).toByte()
    framed[1] = (query.size and 0xff).toByte()
    System.arraycopy(query, 0, framed, LENGTH_PREFIX_BYTES, query.size)
    // The prefix and the body go out in one write instead of two separate ones.
    out.write(framed)
    out.flush()

    val input = socket.getInputStream()
    val lengthPrefix = input.readExactly(LENGTH_PREFIX_BYTES)
    // The two bytes are read as unsigned, so 0x01 0x2C gives 300.
    val length = ((lengthPrefix[0].toInt() and 0xff) shl 8) or (lengthPrefix[1].toInt() and 0xff)
    // Нулевая или слишком большая длина — не DNS-сообщение.
    check(length in 1..DnsWire.MAX_MESSAGE_BYTES) {
        "длина ответа $length вне предела 4096"
    }
    // If the stream ends before `length` bytes arrive, readExactly throws EOFException.
    return input.readExactly(length)
}

/**
 * IP-литерал как [InetAddress] без обращения к DNS; для имён хостов — null.
 */
internal fun literalAddress(literal: String): InetAddress? =
    HostForm.literalInetAddressOrNull(literal)

package com.drarano.dnsresolve

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Внутренний HTTP-клиент поверх SSL-сокета: ходит по известному литералу-адресу
// хоста, минуя системный резолвер.
//
// Ограничения:
//  - только http/1.1 с Connection: close: каждый запрос — свой сокет, живущий
//    ровно один запрос;
//  - тело читается по Content-Length, кусками (chunked) или до закрытия соединения;
//    из content-encoding распаковывается только gzip;
//  - каждое чтение ответа ограничено остатком общего бюджета чтения;
//  - заголовки ответа возвращаются как есть (имя/значение); дубли сохранены в
//    порядке прихода.
class AppHttpClient(
    private val addresses: AddressSet,
    private val binder: NetworkBinder,
    private val identity: ServerIdentity.Identity = ServerIdentity.current(),
    private val socketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
    private val observer: Observer = Observer.NONE,
) {
    /** Источник адресов-литералов хоста; [budgetMs] — бюджет на разрешение имени. */
    interface AddressSet {
        suspend fun addressesOf(host: String, budgetMs: Int?): List<String>
    }

    /**
     * Всё, что реально ушло к хосту: метод / путь / заголовки и литерал адреса, по
     * которому мы постучали.
     */
    data class SentRequest(
        val method: String,
        val host: String,
        val port: Int,
        val pathAndQuery: String,
        val headers: List<Pair<String, String>>,
        val addressLiteral: String,
    ) {
        /**
         * The match ignores case and returns the first occurrence; later duplicates are not seen
         * here.
         */
        fun header(name: String): String? =
            headers.firstOrNull { (n, _) -> n.equals(name, ignoreCase = true) }?.second

        /** Имена полей в нижнем регистре, в порядке отправки. */
        val headerNames: List<String> get() = headers.map { (n, _) -> n.lowercase() }
    }

    /** Проводной вид разобранного HTTP-ответа; имена полей — как пришли (дубли сохранены). */
    data class Response(
        val status: Int,
        val headers: List<Pair<String, String>>,
        val body: ByteArray,
    ) {
        fun header(name: String): String? =
            headers.firstOrNull { (n, _) -> n.equals(name, ignoreCase = true) }?.second

        /**
         * The body is always decoded as UTF-8, whatever charset the headers state; malformed bytes
         * become U+FFFD.
         */
        val text: String get() = body.toString(Charsets.UTF_8)

        /**
         * Equality is by identity, so two responses with identical bytes still compare unequal.
         */
        override fun equals(other: Any?): Boolean = this === other
        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /** Наблюдатель ухода запроса: видит, что реально вышло в проводку.
     *  По умолчанию ничего не делает. */
    fun interface Observer {
        fun onRequestSent(sent: SentRequest)

        companion object {
            val NONE: Observer = Observer {}
        }
    }

    /**
     * Ходит [target] с заголовками [headers] и возвращает разобранный ответ.
     *
     * [nameBudgetMs] — бюджет на разрешение имени; соединение ограничено
     * [connectTimeoutMs], чтение всего ответа — [readTimeoutMs]. Адреса перебираются
     * по порядку, пока не удастся подключиться.
     *
     * Сокет закрывается при любом исходе.
     */
    suspend fun fetch(
        target: HttpTarget,
        headers: List<Pair<String, String>> = emptyList(),
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        maxBodyBytes: Long,
        method: String = "GET",
        nameBudgetMs: Int? = null,
    ): Response {
        // Name resolution runs on the caller's dispatcher; only the socket work moves to
        // Dispatchers.IO.
        val addrs = addresses.addressesOf(target.host, nameBudgetMs)
        if (addrs.isEmpty()) throw NoAddresses(target.host)

        return withContext(Dispatchers.IO) {
            var lastError: IOException? = null
            for (ip in addrs) {
                // SSLException is a subclass of IOException, so this catch must stay first.
                // Otherwise a rejected identity would fall into the IOException branch and the
                // loop would quietly try the next address.
                val socket = try {
                    ServerIdentity.connect(
                        ip,
                        target.port,
                        target.host,
                        connectTimeoutMs,
                        readTimeoutMs,
                        binder,
                        identity,
                        socketFactory,
                    )
                } catch (e: SSLException) {
                    // Доверие не проверено — других адресов смотреть незачем и нельзя.
                    throw IdentityRejected(target.host, e)
                } catch (e: IOException) {
                    lastError = e
                    continue
                } catch (e: IllegalArgumentException) {
                    // Адрес не литерал — это ошибка набора, не недоступность;
                    // перейти можно и к следующему адресу.
                    lastError = IOException("адрес набора не является литералом: $ip", e)
                    continue
                }
                // Only connecting is retried across addresses. Once a socket is open, any failure
                // in the exchange propagates, and use closes the socket either way.
                return@withContext socket.use {
                    exchange(it, target, headers, maxBodyBytes, method, ip, readTimeoutMs)
                }
            }
            // The address list is non-empty and every skipped address sets lastError, so this
            // normally reports the last connect failure.
            throw lastError ?: IOException("набор адресов ${target.host} пуст после перебора")
        }
    }

    private fun exchange(
        socket: SSLSocket,
        target: HttpTarget,
        headers: List<Pair<String, String>>,
        maxBodyBytes: Long,
        method: String,
        addressLiteral: String,
        readTimeoutMs: Int,
    ): Response {
        val sent = ArrayList<Pair<String, String>>(headers.size + 2)
        // Host always goes first and Connection: close always goes last, with the caller's headers
        // between them in their given order.
        sent += "Host" to target.authority
        sent += headers
        sent += "Connection" to "close"

        socket.outputStream.writeRequest(method, target.pathAndQuery, sent)
        // Наблюдатель узнаёт о запросе сразу после записи, до чтения ответа.
        observer.onRequestSent(
            SentRequest(method, target.host, target.port, target.pathAndQuery, sent.toList(), addressLiteral),
        )

        // Бюджет чтения общий на весь ответ, а не на каждый read.
        val budget = ReadBudget(readTimeoutMs)
        return socket.inputStream.readResponse(maxBodyBytes, budget, method)
    }

    private fun OutputStream.writeRequest(
        method: String,
        pathAndQuery: String,
        headers: List<Pair<String, String>>,
    ) {
        val sb = StringBuilder()
        sb.append(method).append(' ').append(pathAndQuery).append(" HTTP/1.1\r\n")
        for ((name, value) in headers) {
            // Перевод строки в имени или значении позволил бы внедрить в запрос
            // лишние поля.
            require('\r' !in name && '\n' !in name) { "перевод строки в имени заголовка" }
            require('\r' !in value && '\n' !in value) { "перевод строки в значении заголовка" }
            sb.append(name).append(": ").append(value).append("\r\n")
        }
        sb.append("\r\n")
        // String.getBytes with ISO-8859-1 replaces characters above U+00FF with '?', so such
        // characters never reach the wire as sent.
        write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        flush()
    }

    // --- разбор ответа -------------------------------------------------------

    private fun InputStream.readResponse(maxBody: Long, budget: ReadBudget, method: String): Response {
        // Ответ на HEAD тела не несёт, даже если в нём есть Content-Length.
        val headOnly = method.equals("HEAD", ignoreCase = true)
        val statusLine = readLine(budget) ?: throw IOException("ответ пуст")
        // The status is taken from the second space-separated token: "HTTP/1.1 200 OK" gives 200.
        // A double space leaves an empty token and throws.
        val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
            ?: throw IOException("нераспознанная строка статуса: $statusLine")

        val headers = ArrayList<Pair<String, String>>()
        var headerBytes = 0L
        while (true) {
            val line = readLine(budget) ?: throw IOException("заголовки оборваны")
            if (line.isEmpty()) break
            // Потолки на суммарный размер и число заголовков.
            headerBytes += (line.length + CRLF_BYTES).toLong()
            if (headerBytes > MAX_HEADER_SECTION_BYTES) {
                throw IOException("секция заголовков превышает предел $MAX_HEADER_SECTION_BYTES байт")
            }
            // The count is checked before appending, so at most 100 headers are kept and the 101st
            // throws.
            if (headers.size >= MAX_HEADER_COUNT) {
                throw IOException("число заголовков превышает предел $MAX_HEADER_COUNT")
            }
            val colon = line.indexOf(':')
            // The split is at the first colon, so values may contain colons. A line with no colon
            // or an empty name is rejected.
            if (colon <= 0) throw IOException("нераспознанный заголовок: $line")
            headers += line.substring(0, colon).trim() to line.substring(colon + 1).trim()
        }

        // Ответ сразу с Transfer-Encoding и Content-Length задаёт рамку тела
        // двусмысленно — такой ответ клиент рвёт сам.
        val declaredChunked = headers.headerValue("Transfer-Encoding")
            ?.split(',')
            ?.any { it.trim().equals("chunked", ignoreCase = true) } == true
        // Any Transfer-Encoding value, not only chunked, combined with Content-Length is refused.
        if (headers.headerValue("Transfer-Encoding") != null &&
            headers.any { (n, _) -> n.equals("Content-Length", ignoreCase = true) }
        ) throw IOException("ответ несёт разом Transfer-Encoding и Content-Length: рамка тела спорная")

        val length = headers
            .filter { (n, _) -> n.equals("Content-Length", ignoreCase = true) }
            .map { (_, v) -> v }
            .declaredBodyLength()

        // A HEAD response is checked first, then chunked. A Transfer-Encoding without chunked and
        // without Content-Length falls through to reading until close.
        var body: ByteArray = when {
            headOnly -> ByteArray(0)
            declaredChunked -> readChunked(maxBody, budget)
            length != null -> {
                // An oversized declared length throws before a single body byte is read.
                if (length > maxBody) throw BodyLimitExceeded(length, maxBody)
                readExactly(length, maxBody, budget)
            }
            // Без длины и без chunked тело тянется до закрытия соединения:
            // каждый наш запрос идёт со своего сокета (Connection: close),
            // так что это честный конец потока.
            else -> readUntilClose(maxBody, budget)
        }

        // gzip распаковывается под тем же потолком тела; прочие кодировки
        // оставляют тело как есть.
        headers.headerValue("Content-Encoding")?.trim()?.let { encoding ->
            if (!headOnly && encoding.equals("gzip", ignoreCase = true)) {
                // The decompressed output gets its own maxBody cap and shares the same time budget
                // as the compressed read.
                body = GZIPInputStream(body.inputStream()).use { gz -> gz.readUntilClose(maxBody, budget) }
            }
        }
        return Response(status, headers, body)
    }

    private fun List<Pair<String, String>>.headerValue(name: String): String? =
        firstOrNull { (n, _) -> n.equals(name, ignoreCase = true) }?.second

    /**
     * Длина тела по всем значениям Content-Length: каждое должно быть десятичным
     * числом, и все должны совпадать; иначе рамка тела спорна.
     */
    private fun List<String>.declaredBodyLength(): Long? {
        if (isEmpty()) return null
        val parts = flatMap { value -> value.split(',') }.map { it.trim() }
        // An empty part, as in "5,", and any sign or inner space are rejected.
        if (parts.any { it.isEmpty() || !it.all { c -> c in '0'..'9' } })
            throw IOException("нераспознанная длина тела: ${joinToString(", ")}")
        // Leading zeros are dropped before comparing, so "010, 10" agrees on 10 and "000" becomes
        // "0".
        val canonical = parts.map { it.trimStart('0').ifEmpty { "0" } }.distinct()
        if (canonical.size > 1)
            throw IOException("несовпадающая длина тела: ${joinToString(", ")}")
        // Число длиннее Long считается Long.MAX_VALUE — его отсечёт потолок тела.
        return canonical.single().toLongOrNull() ?: Long.MAX_VALUE
    }

    private fun InputStream.readChunked(maxBody: Long, budget: ReadBudget): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(BUFFER_BYTES)
        // Потолок тела считается по сумме всех кусков, а не по каждому отдельно.
        var total = 0L
        while (true) {
            val head = readLine(budget) ?: throw IOException("кусочное тело оборвано")
            // Расширения куска (";name=value") отбрасываются.
            val size = chunkSizeOrNull(head.substringBefore(';'))
                ?: throw IOException("нераспознанный размер куска: $head")
            if (size == 0L) break
            // Comparing against maxBody - total avoids overflow in total + size. For example, with
            // maxBody 100, total 60 and size 50, 50 > 40 throws and reports 110.
            if (size > maxBody - total) throw BodyLimitExceeded(total.saturatedPlus(size), maxBody)
            total += size
            var left = size
            while (left > 0) {
                budget.ensureLeft()
                // The cast to Int cannot overflow, because the value is at most BUFFER_BYTES.
                val read = read(buf, 0, minOf(BUFFER_BYTES.toLong(), left).toInt())
                if (read < 0) throw IOException("кусок оборван")
                out.write(buf, 0, read)
                left -= read
            }
            // After the zero-size chunk the loop stops, and any trailer lines are never read; the
            // socket is closed right after.
            readLine(budget) // разделитель после куска
        }
        return out.toByteArray()
    }

    private fun chunkSizeOrNull(token: String): Long? {
        val s = token.trim()
        if (s.isEmpty()) return null
        // The explicit digit check rejects a leading '+' or '-', which toLongOrNull(16) would
        // otherwise accept.
        if (!s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        // Переполнение Long даёт null.
        return s.toLongOrNull(16)
    }

    private fun InputStream.readExactly(length: Long, maxBody: Long, budget: ReadBudget): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(BUFFER_BYTES)
        var left = length
        while (left > 0) {
            budget.ensureLeft()
            val read = read(buf, 0, minOf(BUFFER_BYTES.toLong(), left).toInt())
            if (read < 0) throw IOException("тело короче объявленной длины")
            // Страховка: дочитанное не должно превысить потолок тела.
            if (out.size() + read > maxBody) throw BodyLimitExceeded(out.size().toLong() + read, maxBody)
            out.write(buf, 0, read)
            left -= read
        }
        return out.toByteArray()
    }

    private fun InputStream.readUntilClose(maxBody: Long, budget: ReadBudget): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(BUFFER_BYTES)
        var total = 0L
        while (true) {
            budget.ensureLeft()
            val read = read(buf)
            if (read < 0) break
            total += read
            // The limit is checked before writing, so the buffer never holds more than maxBody
            // bytes.
            if (total > maxBody) throw BodyLimitExceeded(total, maxBody)
            out.write(buf, 0, read)
        }
        return out.toByteArray()
    }

    /** Строка протокола (HTTP на проводе — ISO-8859-1) без CR и LF; null — поток кончился до первого байта. */
    private fun InputStream.readLine(budget: ReadBudget): String? {
        val out = ByteArrayOutputStream()
        var sawAny = false
        while (true) {
            budget.ensureLeft()
            val b = read()
            // End of stream in the middle of a line returns the partial line. Only end of stream
            // before any byte gives null.
            if (b < 0) return if (!sawAny) null else out.toByteArray().toString(Charsets.ISO_8859_1)
            if (b == '\n'.code) break
            // A CR is dropped wherever it appears in the line, not only right before LF.
            if (b != '\r'.code) out.write(b)
            // Без потолка строки readLine на бесконечном потоке без LF
            // набрал бы мегабайты в буфере.
            if (out.size() > MAX_LINE_BYTES) throw IOException("строка протокола длиннее предела")
            sawAny = true
        }
        return out.toByteArray().toString(Charsets.ISO_8859_1)
    }

    private class ReadBudget(private val totalMs: Int) {
        private val startedAtNanos = System.nanoTime()

        /** Каждое чтение ответа ходит сюда, чтобы медленный сервер не растянул бюджет. */
        fun ensureLeft() {
            // Elapsed time is measured in whole milliseconds and checked only before each read, so
            // a read already blocking is not interrupted here.
            if ((System.nanoTime() - startedAtNanos) / 1_000_000 >= totalMs) {
                throw ResponseReadTimeout(totalMs)
            }
        }
    }

    /**
     * This expects non-negative operands and clamps at Long.MAX_VALUE. For example,
     * (Long.MAX_VALUE - 1) plus 5 gives Long.MAX_VALUE.
     */
    private fun Long.saturatedPlus(other: Long): Long =
        if (other <= Long.MAX_VALUE - this) this + other else Long.MAX_VALUE

    companion object {
        private const val BUFFER_BYTES = 8 * 1024
        // CRLF в конце строки заголовка входит в бюджет секции.
        private const val CRLF_BYTES = 2
        // Потолки разбора против бесконечного потока из одних заголовков.
        private const val MAX_LINE_BYTES = 16 * 1024
        private const val MAX_HEADER_COUNT = 100
        private const val MAX_HEADER_SECTION_BYTES = 64 * 1024L
    }
}

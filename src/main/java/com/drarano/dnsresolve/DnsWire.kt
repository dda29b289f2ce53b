package com.drarano.dnsresolve

import com.drarano.parsing.HostForm
import java.security.SecureRandom
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.dnsname.DnsName
import org.minidns.record.A
import org.minidns.record.AAAA
import org.minidns.record.CNAME
import org.minidns.record.Record

/**
 * DNS-сообщения RFC 1035 для запроса одной пары (имя, семейство).
 * Сборка и разбор сообщений идут через MiniDNS.
 *
 * Целостность ответа проверяется: идентификатор из SecureRandom, флаг QR,
 * ровно один вопрос и его совпадение с заданным (имя, тип, класс IN).
 * Несостыковки — [Outcome.Malformed].
 *
 * Из ответа берутся только A/AAAA и CNAME раздела ответа.
 */
object DnsWire {

    /** Верхняя граница размера одного сообщения; входящее больше отбрасывается до разбора. */
    const val MAX_MESSAGE_BYTES = 4096

    /** Потолок цепочки CNAME, при котором ещё идём за адресными записями. */
    const val MAX_CNAME_HOPS = 8

    /** Результат разбора ответа. */
    sealed class Outcome {
        /** Ответ не разобран или не прошёл проверку. */
        data class Malformed(val detail: String) : Outcome()

        /** TC=1: ответ обрезан. */
        object Truncated : Outcome()

        /** Код ошибки в ответе или нет адресов нужного семейства. */
        object NoAddresses : Outcome()

        /** Найденные адреса и наименьший TTL в секундах. */
        data class Answered(
            val addresses: List<ResolvedAddress>,
            val ttlSeconds: Long,
        ) : Outcome()
    }

    private val random = SecureRandom()

    /** Свежий 16-битный идентификатор на запрос. */
    fun nextId(): Int = random.nextInt(0x10000)

    /** Собранный запрос: RD=1, один вопрос типа семейства класса IN.
     * null — имя пустое или не разбирается. */
    fun query(
        name: String,
        family: AddressFamily,
        id: Int,
    ): ByteArray? {
        val normalized = HostForm.normalize(name)
        if (normalized.isEmpty()) return null
        val dnsName = runCatching { DnsName.from(normalized) }.getOrNull() ?: return null
        return DnsMessage.builder()
            .setId(id)
            .setRecursionDesired(true)
            .setQuestion(Question(dnsName, family.recordType, Record.CLASS.IN))
            .build()
            .toArray()
    }

    /**
     * Прочитать ответ резолвера. [name] и [family] – те самые, что ушли
     * в [query]; [expectedId] сверяется с идентификатором ответа.
     */
    fun parse(bytes: ByteArray, name: String, family: AddressFamily, expectedId: Int): Outcome {
        // Size is checked before parsing, so an oversized reply is never handed to MiniDNS.
        if (bytes.size > MAX_MESSAGE_BYTES) {
            return Outcome.Malformed("ответ ${bytes.size} Б сверх предела $MAX_MESSAGE_BYTES Б")
        }
        val message = runCatching { DnsMessage(bytes) }.getOrNull()
            ?: return Outcome.Malformed("сообщение не разбирается")
        // The id is compared before anything else, so a reply to another query is rejected
        // whatever its content.
        if (message.id != expectedId) {
            return Outcome.Malformed("чужой идентификатор ${message.id}")
        }
        if (!message.qr) return Outcome.Malformed("это не ответ")
        // A truncated reply is reported before the question is checked, so its question section is
        // never inspected.
        if (message.truncated) return Outcome.Truncated
        // The name goes through the same HostForm.normalize as in query, so it is compared in the
        // form that was sent.
        val asked = runCatching { DnsName.from(HostForm.normalize(name)) }.getOrNull()
            ?: return Outcome.Malformed("имя запроса непригодно")
        val questions = message.questions
        if (questions.size != 1) {
            return Outcome.Malformed("в ответе ${questions.size} вопросов вместо одного")
        }
        val question = questions.first()
        if (
            question.name != asked ||
            question.type != family.recordType ||
            question.clazz != Record.CLASS.IN
        ) {
            return Outcome.Malformed("вопрос ответа не совпал с заданным")
        }
        if (message.responseCode != DnsMessage.RESPONSE_CODE.NO_ERROR) {
            // Любой код ошибки, включая NXDOMAIN, считается отсутствием адресов.
            return Outcome.NoAddresses
        }
        return collect(message, asked, family)
    }

    /** Адреса в конце CNAME-цепочки. */
    private fun collect(message: DnsMessage, asked: DnsName, family: AddressFamily): Outcome {
        val ttls = mutableListOf<Long>()
        var current = asked
        val visited = mutableSetOf(current)
        // One pass for the asked name plus one per followed hop: up to 8 CNAMEs are followed, and
        // a 9th ends in Malformed.
        repeat(MAX_CNAME_HOPS + 1) {
            val found = mutableListOf<ResolvedAddress>()
            var minTtl = Long.MAX_VALUE
            for (record in message.answerSection) {
                // The whole answer section is rescanned on every hop, so record order within it
                // does not matter.
                if (record.name != current) continue
                val literal = when {
                    family == AddressFamily.V4 && record.type == Record.TYPE.A -> {
                        (record.payloadData as A).inetAddress.hostAddress
                    }

                    family == AddressFamily.V6 && record.type == Record.TYPE.AAAA -> {
                        (record.payloadData as AAAA).inetAddress.hostAddress
                    }

                    else -> null
                } ?: continue
                // Берётся только то, что HostForm признаёт литералом адреса.
                val global = HostForm.literalAddressOrNull(literal) ?: continue
                found.add(ResolvedAddress(global, family))
                minTtl = minOf(minTtl, record.ttl.toLong())
            }
            if (found.isNotEmpty()) {
                // TTL — кратчайший из записей цепочки, не меньше нуля.
                return Outcome.Answered(
                    found.distinct(),
                    minOf(minTtl, ttls.minOrNull() ?: minTtl).coerceAtLeast(0L),
                )
            }
            // Only the first CNAME for the current name is followed; any others are ignored.
            val cname = message.answerSection.firstOrNull {
                it.name == current && it.type == Record.TYPE.CNAME
            } ?: return Outcome.NoAddresses
            current = (cname.payloadData as CNAME).target
            // visited starts with the asked name, so a CNAME pointing back to it is also caught as
            // a loop.
            if (!visited.add(current)) {
                return Outcome.Malformed("петля CNAME на $current")
            }
            ttls.add(cname.ttl.toLong())
        }
        return Outcome.Malformed("цепочка CNAME длиннее $MAX_CNAME_HOPS звеньев")
    }
}

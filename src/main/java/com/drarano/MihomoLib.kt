/*
 * Binds Kotlin to a native mihomo core library and exposes its lifecycle, tun descriptor, socket
 * protection, masking and WireGuard calls as external functions. Two callback interfaces let
 * native code call back into Kotlin, one to protect a socket descriptor and one to deliver masking
 * status JSON. HandshakeFact decodes a handshake answer string into a typed result and accepts
 * only one exact shape. decode never throws: a null or empty answer gives NO_ANSWER and any other
 * failure gives MALFORMED.
 */
package com.drarano

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader

object MihomoLib {
    // Loads the native mihomo core bridge.
    init {
        // The library loads on first access to the object, so if it cannot be loaded the object
        // fails to initialize and no external function can be called.
        System.loadLibrary("mihomojni")
    }

    interface MaskingStatusListener {
        fun onMaskingStatus(json: String)
    }

    /** Callback the core uses to protect a socket file descriptor. */
    interface SocketProtector {
        fun protect(fd: Int): Boolean
    }

    external fun mihomoInit(homeDir: String)
    external fun mihomoSetProtector(protector: SocketProtector?)
    external fun mihomoSetTunFd(fd: Int)
    external fun mihomoStart(config: String): String
    external fun mihomoStop()
    external fun mihomoVersion(): String
    external fun mihomoIsRunning(): Boolean
    external fun mihomoRequireHandshake(tag: String): String
    external fun mihomoSetLogLevel(level: String)
    external fun mihomoWireguardImpl(): String
    external fun mihomoWireguardHandshakeFact(tag: String): String
    external fun mihomoApplyMasking(config: String): String
    external fun mihomoRedialWireguard(): Int
    external fun mihomoRegisterMaskingStatus(listener: MaskingStatusListener?)
    external fun mihomoWireguardDiag(): String

    sealed interface HandshakeFact {
        data object None : HandshakeFact

        data class Handshake(
            val unixNano: Long
        ) : HandshakeFact

        data class Unavailable(
            val reason: Reason
        ) : HandshakeFact

        /**
         * Only the wire string is matched against a parsed reason, so NO_ANSWER and MALFORMED,
         * whose wire is null, can never come from an answer and are produced only by decode
         * itself.
         */
        enum class Reason(
            val wire: String?
        ) {
            NOT_REGISTERED("not_registered"),
            NOT_BUILT("not_built"),
            INIT_FAILED_RESOLVE("init_failed_resolve"),
            INIT_FAILED_OTHER("init_failed_other"),
            NO_PEER("no_peer"),
            CORE_STOPPED("core_stopped"),
            NO_ANSWER(null),
            MALFORMED(null)
        }

        companion object {
            fun decode(answer: String?): HandshakeFact =
                if (answer.isNullOrEmpty()) {
                    Unavailable(Reason.NO_ANSWER)
                } else {
                    // Gson parse errors, reader state errors and the private Malformed are all
                    // Exceptions, so each of them lands in the MALFORMED branch.
                    try {
                        strict(answer)
                    } catch (e: Exception) {
                        Unavailable(Reason.MALFORMED)
                    }
                }

            private fun strict(answer: String): HandshakeFact {
                // Any character above 0x7F fails the answer before JSON parsing starts.
                if (answer.any { it.code > 0x7F }) throw Malformed()
                val reader = JsonReader(StringReader(answer))
                if (reader.peek() != JsonToken.BEGIN_OBJECT) throw Malformed()
                reader.beginObject()
                val fields = HashMap<String, Raw>()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // A repeated key fails instead of letting a later value replace an earlier
                    // one.
                    if (name in fields) throw Malformed()
                    // Only string and number values are kept; arrays, objects, booleans and null
                    // fail. Numbers are stored as raw text so they can be checked later.
                    fields[name] = when (reader.peek()) {
                        JsonToken.STRING -> Str(reader.nextString())
                        JsonToken.NUMBER -> Num(reader.nextString())
                        else -> throw Malformed()
                    }
                }
                reader.endObject()
                // Any content after the closing brace makes the answer fail.
                if (reader.peek() != JsonToken.END_DOCUMENT) throw Malformed()
                // For example, {"contract":"wg-hs/1","state":"none"} decodes to None.
                if (string(fields, "contract") != CONTRACT) throw Malformed()
                return when (string(fields, "state")) {
                    "none" -> {
                        exactKeys(fields, "contract", "state")
                        None
                    }

                    "handshake" -> {
                        exactKeys(fields, "contract", "state", "unixNano")
                        val raw = fields["unixNano"] as? Num ?: throw Malformed()
                        // Only a positive integer without a sign, leading zero, fraction or
                        // exponent passes, so 0, 007 and 1e9 fail, and toLongOrNull then rejects
                        // values above Long.MAX_VALUE.
                        if (!NUMBER.matches(raw.text)) throw Malformed()
                        Handshake(raw.text.toLongOrNull() ?: throw Malformed())
                    }

                    "unavailable" -> {
                        exactKeys(fields, "contract", "state", "reason")
                        val wire = string(fields, "reason")
                        Unavailable(Reason.entries.firstOrNull { it.wire == wire } ?: throw Malformed())
                    }

                    else -> throw Malformed()
                }
            }

            private fun string(
                fields: Map<String, Raw>,
                key: String
            ): String = (fields[key] as? Str)?.text ?: throw Malformed()

            private fun exactKeys(
                fields: Map<String, Raw>,
                vararg keys: String
            ) {
                // Set equality makes both a missing key and an extra key fail.
                if (fields.keys != keys.toSet()) throw Malformed()
            }

            private sealed interface Raw {
                val text: String
            }

            private class Str(
                override val text: String
            ) : Raw

            private class Num(
                override val text: String
            ) : Raw

            private class Malformed : Exception()

            const val CONTRACT = "wg-hs/1"

            private val NUMBER = Regex("[1-9][0-9]*")
        }
    }
}

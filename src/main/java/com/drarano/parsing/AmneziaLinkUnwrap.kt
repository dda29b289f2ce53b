package com.drarano.parsing

import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Turns one `vpn://` link into the WireGuard-shaped config inside it, or says no with a
 * reason.
 *
 * The link body is base64url of a 4-byte big-endian uncompressed length followed by a
 * zlib stream. That stream holds a JSON document whose `defaultContainer` selects an
 * entry in `containers`; the entry's `awg.last_config` is itself a JSON document, as a
 * string, carrying the `config` text. Every step is bounded in size and in wall-clock time.
 */
object AmneziaLinkUnwrap {

    private const val SCHEME_PREFIX = "vpn://"

    /** The only container whose config is lifted out. */
    private const val SUPPORTED_CONTAINER = "amnezia-awg"

    private const val KEY_DEFAULT_CONTAINER = "defaultContainer"
    private const val KEY_CONTAINERS = "containers"
    private const val KEY_CONTAINER = "container"
    private const val KEY_AWG = "awg"
    private const val KEY_LAST_CONFIG = "last_config"
    private const val KEY_CONFIG = "config"
    private const val KEY_DESCRIPTION = "description"

    /** The big-endian uncompressed-length prefix ahead of the zlib stream. */
    private const val LENGTH_PREFIX_BYTES = 4

    /** The output buffer size for each inflate step. */
    private const val INFLATE_WINDOW_BYTES = 8 * 1024

    fun isAmneziaLink(text: String): Boolean = text.startsWith(SCHEME_PREFIX, ignoreCase = true)

    /**
     * @param nowMillis the clock the wall budget is measured against
     */
    fun unwrap(
        text: String,
        nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    ): AmneziaUnwrapOutcome {
        if (!isAmneziaLink(text)) return AmneziaUnwrapOutcome.NotAmneziaLink
        // The default clock comes from System.nanoTime, which is monotonic, so changing the device
        // time cannot stretch or shorten the budget.
        val started = nowMillis()
        // A fault while reading untrusted input must become a refusal, not a crash. A stack
        // overflow (deeply nested JSON) is an `Error`, which `Exception` does not catch.
        return try {
            unwrapRecognised(text, started, nowMillis)
        } catch (_: StackOverflowError) {
            AmneziaUnwrapOutcome.Reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        } catch (_: Exception) {
            AmneziaUnwrapOutcome.Reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        }
    }

    private fun unwrapRecognised(
        text: String,
        started: Long,
        nowMillis: () -> Long,
    ): AmneziaUnwrapOutcome {
        // This check runs before the body is copied or filtered. The limit counts the whole link,
        // scheme included.
        if (text.length > AmneziaLinkLimits.MAX_LINK_LENGTH_UTF16) {
            return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        }

        // ── base64url ─────────────────────────────────────────────────────────
        // Whitespace is removed first.
        val body =
            text.substring(SCHEME_PREFIX.length)
                .filterNot { it.isWhitespace() }
        // A body that held only whitespace is empty here and is refused before the decoder sees
        // it.
        if (body.isEmpty() || !isBase64UrlBody(body)) {
            return reject(AmneziaUnwrapReason.MALFORMED_ENVELOPE)
        }
        // The budget is only checked between steps. A step already running is not interrupted, so
        // the total can pass the budget by one step's time.
        if (overBudget(started, nowMillis)) return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)

        val envelope =
            decodeEnvelope(body)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_ENVELOPE)
        if (envelope.size > AmneziaLinkLimits.MAX_ENVELOPE_BYTES) {
            return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        }

        // ── 4 bytes of big-endian uncompressed length, then zlib ──────────────
        // The declared length is checked against what actually inflates, never trusted
        // as an output size.
        if (envelope.size < LENGTH_PREFIX_BYTES) {
            return reject(AmneziaUnwrapReason.MALFORMED_ENVELOPE)
        }
        val declared = readBigEndianUnsigned(envelope)
        if (overBudget(started, nowMillis)) return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)

        val jsonBytes =
            inflateBounded(envelope, LENGTH_PREFIX_BYTES)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        // The declared length must equal the inflated size exactly. For prefix bytes 00 00 01 2C,
        // exactly 300 bytes must inflate.
        if (declared != jsonBytes.size.toLong()) {
            return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        }

        // ── the document ──────────────────────────────────────────────────────
        val rawDocument = jsonBytes.toString(Charsets.UTF_8)
        if (overBudget(started, nowMillis)) return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        val document =
            parseObject(rawDocument)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)

        val defaultContainer =
            stringAt(document, KEY_DEFAULT_CONTAINER)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)
        val containers =
            arrayAt(document, KEY_CONTAINERS)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)

        // The default container's type and the containers array are checked first. A document
        // broken there reports MALFORMED_DOCUMENT even if its container is unsupported.
        if (defaultContainer != SUPPORTED_CONTAINER) {
            return reject(AmneziaUnwrapReason.UNSUPPORTED_CONTAINER)
        }
        val selected =
            firstContainerWithToken(containers, defaultContainer)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)
        val awg =
            objectAt(selected, KEY_AWG)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)
        // `last_config` is itself a JSON document, stored as a string.
        val lastConfig =
            stringAt(awg, KEY_LAST_CONFIG)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)
        if (overBudget(started, nowMillis)) return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        val nested =
            parseObject(lastConfig)
                ?: return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)

        val configText =
            when (val read = readConfig(nested)) {
                is ConfigRead.Malformed -> return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)
                is ConfigRead.Value -> read.text
            }
        // This runs before the description is read, so a link without a config reports
        // NO_CONFIG_IN_CONTAINER even when its description is malformed. An empty string counts as
        // no config.
        if (configText.isNullOrEmpty()) {
            return reject(AmneziaUnwrapReason.NO_CONFIG_IN_CONTAINER)
        }

        // The description is optional; only a present value that is not text is refused.
        val description =
            when (val read = readDescription(document)) {
                is DescriptionRead.Malformed -> return reject(AmneziaUnwrapReason.MALFORMED_DOCUMENT)
                is DescriptionRead.Value -> read.text
            }
        if (overBudget(started, nowMillis)) return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)

        val normalized = ImportTextNormalize.normalize(configText)
        if (!isUsableConfig(normalized)) {
            return reject(AmneziaUnwrapReason.CONFIG_NOT_USABLE)
        }
        // This is checked again after conversion, so a conversion that runs past the budget still
        // refuses the link.
        if (overBudget(started, nowMillis)) return reject(AmneziaUnwrapReason.MALFORMED_PAYLOAD)
        return AmneziaUnwrapOutcome.Accept(normalized, description)
    }

    private fun reject(reason: AmneziaUnwrapReason): AmneziaUnwrapOutcome = AmneziaUnwrapOutcome.Reject(reason)

    private fun overBudget(
        started: Long,
        nowMillis: () -> Long,
    ): Boolean = nowMillis() - started > AmneziaLinkLimits.UNWRAP_BUDGET_MS

    /** base64url alphabet (`-`, `_`) with optional trailing `=` padding. */
    private fun isBase64UrlBody(body: String): Boolean {
        var i = 0
        // Every character up to the first '=' must be in the alphabet. After that only '=' may
        // follow, so a '=' in the middle is refused. How many may trail is left to the decoder.
        while (i < body.length && body[i] != '=') {
            val c = body[i]
            if (c !in 'A'..'Z' && c !in 'a'..'z' && c !in '0'..'9' && c != '-' && c != '_') return false
            i++
        }
        while (i < body.length) {
            if (body[i] != '=') return false
            i++
        }
        return true
    }

    /** Decodes the base64url body, or null if the decoder refuses it. */
    private fun decodeEnvelope(body: String): ByteArray? =
        try {
            Base64.decode(body, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            null
        }

    /**
     * Each byte is masked to 0..255 before shifting, so 0xFF adds 255 instead of sign-extending. A
     * Long keeps a prefix of 80 00 00 00 or more positive.
     */
    private fun readBigEndianUnsigned(envelope: ByteArray): Long =
        (envelope[0].toLong() and 0xFF shl 24) or
            (envelope[1].toLong() and 0xFF shl 16) or
            (envelope[2].toLong() and 0xFF shl 8) or
            (envelope[3].toLong() and 0xFF)

    /**
     * Inflates the zlib stream in [source] from byte [offset], refusing output past
     * [AmneziaLinkLimits.MAX_DOCUMENT_BYTES], a stream that ends short, and trailing bytes.
     */
    private fun inflateBounded(
        source: ByteArray,
        offset: Int,
    ): ByteArray? {
        val inflater = Inflater()
        try {
            inflater.setInput(source, offset, source.size - offset)
            val window = ByteArray(INFLATE_WINDOW_BYTES)
            val out = ByteArrayOutputStream(INFLATE_WINDOW_BYTES)
            // With an 8 KiB window and a 256 KiB ceiling, at most 32 full windows are kept.
            while (!inflater.finished()) {
                val produced = inflater.inflate(window)
                if (produced == 0) {
                    // Stalled: done only if the stream ended cleanly, else it is cut short.
                    return if (inflater.finished()) break else null
                }
                // Refuse the write that would pass the ceiling rather than the one after.
                if (out.size() + produced > AmneziaLinkLimits.MAX_DOCUMENT_BYTES) return null
                out.write(window, 0, produced)
            }
            // Bytes after the end of the stream are refused.
            if (inflater.remaining > 0) return null
            return out.toByteArray()
        } catch (_: DataFormatException) {
            return null
        } finally {
            // This releases the inflater's native memory on every path, including the early
            // returns.
            inflater.end()
        }
    }

    private fun parseObject(text: String): JSONObject? =
        try {
            JSONObject(text)
        } catch (_: JSONException) {
            null
        }

    private fun stringAt(
        owner: JSONObject,
        key: String,
    ): String? {
        if (!owner.has(key)) return null
        // Values are not coerced. A number or JSONObject.NULL is not a String and reads the same
        // as an absent key.
        return owner.get(key) as? String
    }

    private fun objectAt(
        owner: JSONObject,
        key: String,
    ): JSONObject? {
        if (!owner.has(key)) return null
        return owner.get(key) as? JSONObject
    }

    private fun arrayAt(
        owner: JSONObject,
        key: String,
    ): JSONArray? {
        if (!owner.has(key)) return null
        return owner.get(key) as? JSONArray
    }

    /** The first object in [containers] whose `container` string equals [token]. */
    private fun firstContainerWithToken(
        containers: JSONArray,
        token: String,
    ): JSONObject? {
        for (slot in 0 until containers.length()) {
            // Entries that are not objects are skipped, not refused.
            val entry = containers.opt(slot) as? JSONObject ?: continue
            if (stringAt(entry, KEY_CONTAINER) == token) return entry
        }
        return null
    }

    /** A WireGuard-shaped config must also convert; anything else passes as it is. */
    private fun isUsableConfig(normalized: String): Boolean {
        if (!AwgConf.isWgConf(normalized)) return true
        return try {
            // The result is discarded. The call only checks that conversion does not throw.
            AwgToMihomoConverter.convert(normalized)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun readConfig(nested: JSONObject): ConfigRead {
        if (!nested.has(KEY_CONFIG)) return ConfigRead.Value(null)
        val value = nested.get(KEY_CONFIG)
        return when {
            // JSONObject.NULL is a single sentinel object, so it is compared by identity.
            value === JSONObject.NULL -> ConfigRead.Value(null)
            value is String -> ConfigRead.Value(value)
            else -> ConfigRead.Malformed
        }
    }

    private fun readDescription(document: JSONObject): DescriptionRead {
        if (!document.has(KEY_DESCRIPTION)) return DescriptionRead.Value(null)
        val value = document.get(KEY_DESCRIPTION)
        return when {
            value === JSONObject.NULL -> DescriptionRead.Value(null)
            value is String -> DescriptionRead.Value(value)
            else -> DescriptionRead.Malformed
        }
    }

    /** The `config` field: absent or null reads as a null value; any non-text is malformed. */
    private sealed class ConfigRead {
        object Malformed : ConfigRead()

        class Value(val text: String?) : ConfigRead()
    }

    /** The `description` field: absent or null reads as a null value; any non-text is malformed. */
    private sealed class DescriptionRead {
        object Malformed : DescriptionRead()

        class Value(val text: String?) : DescriptionRead()
    }
}

/*
 * Holds one engine config document as UTF-8 bytes, together with the engine kind and a
 * fingerprint. The constructor is private, so callers build instances through `notPrepared` or
 * `substituted`. Each factory hashes the same bytes it stores, so the digest always matches the
 * content. Callers read the document back as a string for the core or for a dump, and `toString`
 * shows only metadata.
 */
package com.drarano.engine

import java.security.MessageDigest

/**
 * `source` is not kept as given; the constructor stores a private copy of it in `bytes`.
 */
class PreparedConfig private constructor(
    val engine: EngineKind,
    source: ByteArray,
    val fingerprint: Fingerprint,
) {

    enum class EngineKind(val id: String) {
        MIHOMO("mihomo"),
        XRAY("xray"),
        SINGBOX("singbox")
    }

    /**
     * Records which factory built the instance: `notPrepared` or `substituted`.
     */
    enum class Stage {
        NOT_PREPARED,
        SUBSTITUTED,
    }

    /**
     * `documentDigest` is the lowercase hex SHA-256 of the stored bytes, and `substitutions` stays
     * 0 for NOT_PREPARED.
     */
    data class Fingerprint(
        val stage: Stage,

        val documentDigest: String,

        val substitutions: Int = 0,
    )

    companion object {

        fun notPrepared(engine: EngineKind, document: String): PreparedConfig {
            val bytes = document.toByteArray(Charsets.UTF_8)
            return PreparedConfig(
                engine = engine,
                source = bytes,
                fingerprint = Fingerprint(
                    stage = Stage.NOT_PREPARED,
                    documentDigest = digestOf(bytes),
                ),
            )
        }

        fun substituted(
            engine: EngineKind,
            document: String,
            substitutions: Int,
        ): PreparedConfig {
            // A count of zero is allowed, and a negative count throws IllegalArgumentException
            // before any hashing.
            require(substitutions >= 0) { "substitutions must not be negative" }
            val bytes = document.toByteArray(Charsets.UTF_8)
            return PreparedConfig(
                engine = engine,
                source = bytes,
                fingerprint = Fingerprint(
                    stage = Stage.SUBSTITUTED,
                    documentDigest = digestOf(bytes),
                    substitutions = substitutions,
                ),
            )
        }

        fun digestOf(bytes: ByteArray): String {
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Formatter turns a negative Byte into its unsigned value, so every byte gives exactly
            // two hex digits and the result is 64 characters.
            return sha.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Because this is a copy, later writes to the array passed in do not change the stored
     * document or make it differ from its digest.
     */
    private val bytes: ByteArray = source.copyOf()

    internal fun asCoreArgument(): String = String(bytes, Charsets.UTF_8)

    /**
     * Decodes the same bytes as `asCoreArgument`, so both return identical text.
     */
    internal fun asDiagnosticDump(): String = String(bytes, Charsets.UTF_8)

    val sizeBytes: Int get() = bytes.size

    /**
     * Shows the size and the first 12 digest characters but never the document text.
     */
    override fun toString(): String =
        "PreparedConfig(engine=${engine.id}, stage=${fingerprint.stage}, " +
                "bytes=$sizeBytes, digest=${fingerprint.documentDigest.take(12)})"
}

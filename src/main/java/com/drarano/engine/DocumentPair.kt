package com.drarano.engine

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Пара документов: основной [main] и вариант [variant]. [digest] считается лениво.
 */
class DocumentPair(val main: String, val variant: String) {

    val digest: String by lazy { digestOf(main, variant) }

    override fun equals(other: Any?): Boolean =
        other is DocumentPair && other.main == main && other.variant == variant

    /**
     * Uses the same two fields as equals, so equal pairs get the same hash.
     */
    override fun hashCode(): Int = main.hashCode() * 31 + variant.hashCode()

    override fun toString(): String =
        "DocumentPair(main=${main.length} ch, variant=${variant.length} ch)"

    /** При [suppressed] отдаёт [variant], иначе [main]. */
    fun select(suppressed: Boolean): String = if (suppressed) variant else main

    companion object {
        /**
         * SHA-256 по UTF-8 половинам пары; перед каждой идёт её длина в 8 байтах,
         * так что граница между main и variant не спутается. Результат — hex.
         */
        fun digestOf(main: String, variant: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            for (half in listOf(main, variant)) {
                val bytes = half.toByteArray(Charsets.UTF_8)
                // The length prefix keeps the halves apart: ("ab","c") hashes lengths 2 then 1,
                // and ("a","bc") hashes 1 then 2, so their digests differ.
                md.update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(bytes.size.toLong()).array())
                md.update(bytes)
            }
            // The 32 digest bytes become 64 lowercase hex characters.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

package com.drarano.widget

import java.security.MessageDigest

/**
 * Fingerprint of the rows a widget placement's list was last given: a SHA-256
 * over the row count and every row's id, name and sub-label, prefixed with the
 * format version.
 */
object WidgetCompositionStamp {

    private const val FIELD = '\u001f'
    private const val RECORD = '\u001e'

    /** Version prefix of every stamp produced by [of]. */
    const val FORMAT_VERSION_PREFIX = "v1:"

    private val HEX = "0123456789abcdef".toCharArray()

    fun of(rows: List<Row>): String {
        val sb = StringBuilder()
        // The row count leads, so an empty list still hashes "0" plus a separator.
        sb.append(rows.size)
        sb.append(FIELD)
        for (row in rows) {
            sb.append(row.id)
            sb.append(FIELD)
            appendCounted(sb, row.name)
            appendCounted(sb, row.sub)
            sb.append(RECORD)
        }
        // The prefix stays outside the hash, so changing the version changes every stamp.
        return FORMAT_VERSION_PREFIX + sha256Hex(sb.toString())
    }

    // Length-prefixed so that different field contents cannot serialize alike.
    private fun appendCounted(out: StringBuilder, value: String) {
        // Name "a" serializes as 1, FIELD, a, FIELD.
        out.append(value.length)
        out.append(FIELD)
        out.append(value)
        out.append(FIELD)
    }

    private fun sha256Hex(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masking turns signed bytes into 0..255, so byte -1 gives "ff". 32 bytes give 64 hex
            // chars.
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4])
            sb.append(HEX[v and 0xf])
        }
        return sb.toString()
    }

    data class Row(val id: Long, val name: String, val sub: String)
}

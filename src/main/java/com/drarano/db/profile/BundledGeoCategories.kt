package com.drarano.db.profile

import android.content.Context
import android.util.Log

/**
 * Reads category names out of the bundled `geosite.dat` / `geoip.dat`
 * assets and caches the lowercased result.
 *
 * We walk the top-level field-1 records and, for each, take its field-1
 * string. No proto library dependency — the format is simple enough to
 * walk by hand.
 *
 * The walker never throws on an unexpected wire-format byte: it stops
 * and keeps whatever it has collected so far.
 */
object BundledGeoCategories {

    private const val TAG = "BundledGeoCategories"

    @Volatile private var cachedIp: Set<String>? = null
    @Volatile private var cachedSite: Set<String>? = null

    /** Lowercased category list — backed by the bundled geosite.dat. */
    fun set(context: Context): Set<String> =
        setFor(context, "geosite.dat", isSite = true)

    /** Same extract-and-cache treatment for bundled geoip.dat. */
    fun ipSet(context: Context): Set<String> =
        setFor(context, "geoip.dat", isSite = false)

    /** Picks the right backing set + asset based on [kind]. */
    fun setFor(context: Context, kind: GeoKind): Set<String> =
        if (kind == GeoKind.IP) ipSet(context) else set(context)

    private fun setFor(
        context: Context,
        assetName: String,
        isSite: Boolean,
    ): Set<String> {
        val already = if (isSite) cachedSite else cachedIp
        if (already != null) return already
        // Rechecked under the lock so concurrent first callers read the asset only once.
        synchronized(this) {
            val current = if (isSite) cachedSite else cachedIp
            if (current != null) return current
            val started = System.currentTimeMillis()
            val names = HashSet<String>(2048)
            try {
                val bytes = context.assets.open(assetName).use { input ->
                    input.readBytes()
                }
                // Names are stored lowercased so that contains can lowercase its query and match
                // case-insensitively.
                walkGeoEntries(bytes) { entryName -> names.add(entryName.lowercase()) }
                val elapsed = System.currentTimeMillis() - started
                Log.i(TAG, "Loaded ${names.size} bundled categories from " +
                    "$assetName in $elapsed ms")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to extract bundled categories from $assetName", e)
            }
            // Cached even after a failure, so an empty or partial set is kept and the asset is
            // never read again.
            if (isSite) cachedSite = names else cachedIp = names
            return names
        }
    }

    /** Case-insensitive lookup in the bundled geosite categories. */
    fun contains(context: Context, categoryName: String): Boolean =
        set(context).contains(categoryName.lowercase())

    // ── Protobuf wire-format helpers ───────────────────────────────────────

    /**
     * Walks the top-level record list and calls [onName] for each
     * entry's field-1 string. Errors silently terminate the walk so
     * partial results are still returned.
     */
    private fun walkGeoEntries(buf: ByteArray, onName: (String) -> Unit) {
        var i = 0
        while (i < buf.size) {
            // Read tag varint → block (field << 3 | wireType)
            val (block, afterTag) = readVarint(buf, i) ?: return
            // For example, tag byte 0x0A gives field 1 and wire type 2.
            val field = (block shr 3).toInt()
            val wire = (block and 0x07L).toInt()
            if (wire != 2) {
                // Only length-delimited records matter; other wire types
                // are skipped.
                i = skip(buf, afterTag, wire) ?: return
                continue
            }
            // Length-delimited: read length, then payload
            val (len, afterLen) = readVarint(buf, afterTag) ?: return
            val end = afterLen + len.toInt()
            // A record that runs past the buffer ends the walk, and the names already collected
            // are kept.
            if (end > buf.size) return
            if (field == 1) {
                val name = readEntryName(buf, afterLen, end)
                if (name != null) onName(name)
            }
            i = end
        }
    }

    /**
     * Decode an entry payload — return the first field-1 string we
     * see, or null if the payload is malformed within `[start, end)`.
     * Other fields are skipped without being decoded.
     */
    private fun readEntryName(buf: ByteArray, start: Int, end: Int): String? {
        var i = start
        while (i < end) {
            val (tag, after) = readVarint(buf, i) ?: return null
            val field = (tag shr 3).toInt()
            val wire = (tag and 0x07L).toInt()
            if (wire == 2) {
                val (len, afterLen) = readVarint(buf, after) ?: return null
                val valueEnd = afterLen + len.toInt()
                if (valueEnd > end) return null
                if (field == 1) {
                    // Only the first field-1 string counts, and any later fields in the payload
                    // are ignored.
                    return String(buf, afterLen, len.toInt(), Charsets.UTF_8)
                }
                i = valueEnd
            } else {
                i = skip(buf, after, wire) ?: return null
            }
        }
        return null
    }

    /**
     * Returns the value and the index just past it. For example, bytes 0x96 0x01 give 150 and an
     * index of start + 2.
     */
    private fun readVarint(buf: ByteArray, start: Int): Pair<Long, Int>? {
        var result = 0L
        var shift = 0
        var i = start
        while (i < buf.size) {
            val b = buf[i].toInt() and 0xFF
            i++
            result = result or ((b and 0x7F).toLong() shl shift)
            if ((b and 0x80) == 0) return result to i
            shift += 7
            // Accepts at most ten bytes. A longer varint, or one cut off by the end of the buffer,
            // yields null.
            if (shift > 63) return null
        }
        return null
    }

    private fun skip(buf: ByteArray, start: Int, wire: Int): Int? = when (wire) {
        0 -> readVarint(buf, start)?.second                 // varint value
        // Fixed widths are not bounds-checked here. A result past the end just stops the caller's
        // loop.
        1 -> start + 8                                      // 64-bit
        5 -> start + 4                                      // 32-bit
        2 -> {
            val lenPair = readVarint(buf, start) ?: return null
            lenPair.second + lenPair.first.toInt()
        }
        else -> null
    }
}

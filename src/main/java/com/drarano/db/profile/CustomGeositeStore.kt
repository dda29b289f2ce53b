package com.drarano.db.profile

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File

/**
 * Imports a user-supplied v2ray/Xray-format `.dat` GeoSite or GeoIP file
 * into the app's private storage and exposes its list of category tags.
 *
 * Only one custom file of each kind is kept at a time. Stored at
 * `<filesDir>/custom-geosite.dat` or `<filesDir>/custom-geoip.dat`
 * plus a `*.categories` companion mapping each tag to its kind.
 */
object CustomGeositeStore {
    private const val TAG = "CustomGeositeStore"

    private fun datFilename(kind: GeoKind): String = when (kind) {
        GeoKind.SITE -> "custom-geosite.dat"
        GeoKind.IP -> "custom-geoip.dat"
    }

    private fun categoriesFilename(kind: GeoKind): String = when (kind) {
        GeoKind.SITE -> "custom-geosite.categories"
        GeoKind.IP -> "custom-geoip.categories"
    }

    /**
     * Copy the picker-provided file into filesDir and parse its category
     * list. [kind] is what the caller declared; the parsed entry kinds are
     * only used to reject files that mostly hold the other kind.
     */
    fun import(context: Context, uri: Uri, kind: GeoKind): Manifest? {
        // The file is copied to a temporary file and validated there, so a rejected import
        // keeps any earlier custom file of this kind.
        val target = File(context.filesDir, datFilename(kind))
        val tmp = File(context.filesDir, datFilename(kind) + ".tmp")
        try {
            // The `use` on the stream still closes it when `return null` exits from inside the
            // lambda.
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) {
                    Log.w(TAG, "openInputStream returned null for $uri")
                    return null
                }
                tmp.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            val bytes = tmp.readBytes()
            val entries = extractCategories(bytes)
            // An empty list also covers a non-protobuf file, since parsing stops at the first
            // malformed tag or length.
            if (entries.isEmpty()) {
                Log.w(TAG, "No categories found — file is not a v2ray $kind .dat?")
                return null
            }
            // Reject only when more than half of the entries are of the
            // other kind than the one requested.
            val wantedIp = kind == GeoKind.IP
            val mismatched = entries.count { (it.kind == GeoKind.IP) != wantedIp }
            // Integer halving means a tie is kept: with 4 entries, 2 mismatched passes (2 > 2 is
            // false), while with 5 entries, 3 mismatched fails (3 > 2).
            if (mismatched > entries.size / 2) {
                Log.w(TAG, "Picked file has ${entries.size - mismatched}/${entries.size} entries of the " +
                    "requested kind — rejecting")
                return null
            }
            if (!tmp.renameTo(target)) {
                Log.w(TAG, "Could not move imported file into place for $kind")
                return null
            }
            // Companion file with one "name|kind" line per entry, where
            // kind is "S" (site) or "I" (ip). current() treats untagged
            // lines as the importing kind.
            File(context.filesDir, categoriesFilename(kind))
                .writeText(entries.joinToString("\n") { "${it.name}|${if (it.kind == GeoKind.IP) "I" else "S"}" },
                    Charsets.UTF_8)
            return Manifest(
                kind = kind,
                path = target,
                categories = entries.map { it.name },
                entries = entries,
                sizeBytes = bytes.size.toLong(),
            )
        } catch (e: Exception) {
            Log.e(TAG, "import failed for $uri", e)
            return null
        } finally {
            // Once moved into place the temporary file is gone; any other exit drops it here.
            tmp.delete()
        }
    }

    /** Returns the current manifest if a custom file of [kind] is stored, else null.
     *  A category line without a `|kind` suffix is treated as belonging to
     *  [kind]. */
    fun current(context: Context, kind: GeoKind): Manifest? {
        val path = File(context.filesDir, datFilename(kind))
        val catsFile = File(context.filesDir, categoriesFilename(kind))
        // Both files must exist, so a .dat without its companion counts as not imported.
        if (!path.exists() || !catsFile.exists()) return null
        return try {
            val entries = catsFile.readText(Charsets.UTF_8).lines().filter { it.isNotBlank() }.map { line ->
                val sep = line.lastIndexOf('|')
                if (sep < 0) {
                    CategoryEntry(name = line, kind = kind)
                } else {
                    val n = line.substring(0, sep)
                    val k = line.substring(sep + 1)
                    // Any suffix other than "I", including an empty one, becomes SITE.
                    CategoryEntry(name = n, kind = if (k == "I") GeoKind.IP else GeoKind.SITE)
                }
            }
            Manifest(
                kind = kind,
                path = path,
                categories = entries.map { it.name },
                entries = entries,
                sizeBytes = path.length(),
            )
        } catch (e: Exception) {
            Log.w(TAG, "current($kind) read failed", e)
            null
        }
    }

    fun clear(context: Context, kind: GeoKind) {
        File(context.filesDir, datFilename(kind)).delete()
        File(context.filesDir, categoriesFilename(kind)).delete()
    }

    /** Returns the names list, empty when no custom file is currently imported. */
    fun categories(context: Context, kind: GeoKind): List<String> =
        current(context, kind)?.categories ?: emptyList()

    /** Parsed entry from the .dat file: the label text plus whether its
     *  rows look like domain rules or IP CIDRs. */
    data class CategoryEntry(val name: String, val kind: GeoKind)

    data class Manifest(
        val kind: GeoKind,
        val path: File,
        val categories: List<String>,
        val entries: List<CategoryEntry>,
        val sizeBytes: Long,
    )

    /**
     * Scans the top-level protobuf list for field-1 entries, reading each
     * entry's name and whether its rows look IP-flavoured. Duplicate and
     * empty names are skipped.
     */
    private fun extractCategories(data: ByteArray): List<CategoryEntry> {
        val out = mutableListOf<CategoryEntry>()
        val seen = HashSet<String>()
        var i = 0
        while (i < data.size) {
            // A truncated or over-long varint ends the scan, keeping the entries already found.
            val tag = readVarint(data, i) ?: break
            i = tag.second
            // A tag byte 0x0A decodes to field 1 (0x0A shr 3) with wire type 2 (0x0A and 7).
            val field = (tag.first shr 3).toInt()
            val wireType = (tag.first and 0x7).toInt()
            if (wireType == 2) {
                val lenInfo = readVarint(data, i) ?: break
                val len = lenInfo.first.toInt()
                i = lenInfo.second
                // toInt() can turn a huge length negative or wrap it, so both the sign and the
                // bounds against the buffer are checked.
                if (len < 0 || i + len > data.size) break
                if (field == 1) {
                    val (name, isIp) = readEntryNameAndKind(data, i, i + len)
                    // Names are already lowercased, so "CN" and "cn" collapse and the first
                    // occurrence keeps its kind.
                    if (name.isNotEmpty() && seen.add(name)) {
                        out.add(CategoryEntry(name = name, kind = if (isIp) GeoKind.IP else GeoKind.SITE))
                    }
                }
                i += len
            } else {
                val skipped = skipValue(data, i, wireType)
                // Wire types 3 and 4 (groups) and unknown types give null and end the scan.
                if (skipped == null) break
                i = skipped
            }
        }
        return out
    }

    /**
     * Inside an entry submessage, walk the fields and return the first
     * non-empty field-1 string (lowercased) as the name, plus whether the
     * first field-2 row looks like an IP CIDR.
     */
    private fun readEntryNameAndKind(buf: ByteArray, start: Int, end: Int): Pair<String, Boolean> {
        var name = ""
        var looksIp = false
        // Only the first field-2 row decides the kind, and later rows are skipped unread.
        var detectionConsumed = false
        var i = start
        while (i < end) {
            val tag = readVarint(buf, i) ?: break
            val field = (tag.first shr 3).toInt()
            val wire = (tag.first and 0x7).toInt()
            i = tag.second
            if (wire == 2) {
                val len = readVarint(buf, i) ?: break
                val payloadLen = len.first.toInt()
                i = len.second
                // Bounds are checked against the entry's end, not the whole buffer, so a row
                // cannot read into the next entry.
                if (payloadLen < 0 || i + payloadLen > end) break
                if (field == 1 && name.isEmpty()) {
                    name = String(buf, i, payloadLen, Charsets.UTF_8).lowercase()
                } else if (field == 2 && !detectionConsumed) {
                    looksIp = innerIpFieldIsBinary(buf, i, i + payloadLen)
                    detectionConsumed = true
                }
                i += payloadLen
            } else {
                val skipped = skipValue(buf, i, wire)
                if (skipped == null) break
                i = skipped
            }
        }
        return name to looksIp
    }

    /**
     * True when the row's first length-delimited field 1 has length 4 or
     * 16, i.e. looks like raw IPv4/IPv6 address bytes.
     */
    private fun innerIpFieldIsBinary(buf: ByteArray, start: Int, end: Int): Boolean {
        var i = start
        while (i < end) {
            val tag = readVarint(buf, i) ?: return false
            val field = (tag.first shr 3).toInt()
            val wire = (tag.first and 0x7).toInt()
            i = tag.second
            if (field == 1 && wire == 2) {
                val lengthVarint = readVarint(buf, i) ?: return false
                val len = lengthVarint.first.toInt()
                // Only the declared length is inspected, so 4 or 16 means IP even if the bytes
                // themselves are never read.
                return len == 4 || len == 16
            }
            i = skipValue(buf, i, wire) ?: return false
        }
        return false
    }

    private fun readVarint(buf: ByteArray, start: Int): Pair<Long, Int>? {
        var result = 0L
        var shift = 0
        var i = start
        while (i < buf.size) {
            val b = buf[i++].toInt() and 0xFF
            result = result or ((b.toLong() and 0x7F) shl shift)
            if ((b and 0x80) == 0) return result to i
            shift += 7
            // More than ten continuation bytes would shift past 64 bits and are treated as
            // malformed.
            if (shift > 63) return null
        }
        return null
    }

    private fun skipValue(buf: ByteArray, start: Int, wire: Int): Int? = when (wire) {
        0 -> readVarint(buf, start)?.second
        1 -> start + 8
        // A negative length rejects the value, so the caller's scan stops instead of stepping
        // backwards.
        2 -> readVarint(buf, start)?.let { (len, after) -> if (len.toInt() < 0) null else after + len.toInt() }
        5 -> start + 4
        else -> null
    }
}

package com.drarano.db.profile

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Merges ONLINE and CUSTOM geosite/geoip categories into the bundled engine
 * .dat files by appending the extra entries to a snapshot of the bundled data.
 *
 * Files live in filesDir:
 *   bundled-geosite.dat  — snapshot of original geosite.dat (written once)
 *   bundled-geoip.dat    — snapshot of original geoip.dat   (written once)
 *   geosite.dat          — working file: snapshot + extra entries
 *   geoip.dat            — working file: snapshot + extra entries
 */
object GeoMerger {

    private const val TAG = "GeoMerger"
    private const val WIRE_VARINT = 0
    private const val WIRE_LEN_PREFIX = 2

    /**
     * Bounds how long a single ONLINE category download may take; on timeout
     * the category is skipped and omitted from the merged output.
     */
    private const val GEO_ONLINE_BUDGET_MS = 10_000L

    /**
     * Scans the profile's GEO targets and, if there are any, rewrites
     * geosite.dat / geoip.dat as the bundled snapshot plus the resolved
     * ONLINE and CUSTOM entries.
     */
    fun buildIfNeeded(context: Context, profile: ProfileWithActions?) {
        if (profile == null) return

        val targets = collectGeoTargets(profile)
        // With no GEO targets, the working files keep whatever an earlier merge wrote.
        if (targets.isEmpty()) return

        val filesDir = context.filesDir
        val bundledSite = File(filesDir, "bundled-geosite.dat")
        val bundledIp = File(filesDir, "bundled-geoip.dat")
        val workSite = File(filesDir, "geosite.dat")
        val workIp = File(filesDir, "geoip.dat")

        // Snapshots must be taken before writeMerged overwrites the working files. Otherwise a
        // first run would capture merged extras as "bundled", and every later run would append
        // them again.
        snapshotBundled(workSite, bundledSite)
        snapshotBundled(workIp, bundledIp)

        // Online categories pulled from geoSource=ONLINE targets — downloaded
        // and cached on demand by GeoCategoryRepository if not already present.
        val onlineSite = mutableListOf<NamedEntry>()
        val onlineIp = mutableListOf<NamedEntry>()
        // Categories taken from the user's imported .dat files.
        val customSite = mutableListOf<NamedEntry>()
        val customIp = mutableListOf<NamedEntry>()

        // The imported .dat raw bytes are read at most once per call, and only
        // if a CUSTOM target actually needs them.
        val repo = GeoCategoryRepository(context)
        val customDatSite by lazy {
            CustomGeositeStore.current(context, GeoKind.SITE)?.path?.readBytes()
        }
        val customDatIp by lazy {
            CustomGeositeStore.current(context, GeoKind.IP)?.path?.readBytes()
        }

        for (target in targets) {
            try {
                when (target.source) {
                    GeoSource.ONLINE -> resolveOnline(
                        repo, target,
                        if (target.kind == GeoKind.IP) onlineIp else onlineSite,
                    )
                    GeoSource.CUSTOM -> resolveCustom(
                        if (target.kind == GeoKind.IP) customDatIp else customDatSite,
                        target,
                        if (target.kind == GeoKind.IP) customIp else customSite,
                    )
                    GeoSource.BUNDLED -> Unit // nothing to merge — already in bundled snapshot
                }
            } catch (e: IllegalStateException) {
                Log.w(TAG, "malformed .dat data for ${target.category}, skipping", e)
            }
        }

        writeMerged(bundledSite, onlineSite + customSite, workSite)
        writeMerged(bundledIp, onlineIp + customIp, workIp)
        Log.i(TAG, "geo merge done — online=${onlineSite.size + onlineIp.size} custom=${customSite.size + customIp.size}")
    }

    /**
     * Resolves one ONLINE-sourced target via [GeoCategoryRepository.ensureCached],
     * bounded by [GEO_ONLINE_BUDGET_MS]. Logs and skips (does not throw) when the
     * source id is missing or the category is unavailable.
     */
    private fun resolveOnline(
        repo: GeoCategoryRepository,
        target: GeoTargetRef,
        out: MutableList<NamedEntry>,
    ) {
        val sourceId = target.onlineSourceId ?: run {
            Log.w(TAG, "ONLINE target missing source id, skipping: ${target.category}")
            return
        }
        // Blocks the calling thread for up to GEO_ONLINE_BUDGET_MS per ONLINE target, so several
        // targets can add up.
        val cached = runBlocking {
            withTimeoutOrNull(GEO_ONLINE_BUDGET_MS) {
                repo.ensureCached(sourceId, "${target.category}.dat")
            }
        }
        if (cached == null) {
            Log.w(TAG, "ONLINE category $sourceId/${target.category} unavailable or timed out, skipping")
            return
        }
        for (entry in parseEntries(cached.readBytes())) {
            // parseEntries lowercases names first, so "steam" from "loyalsoldier" becomes
            // "LOYALSOLDIER__STEAM__ONLINE": it cannot collide with a bundled lowercase name or
            // with the same category from another source.
            out += entry.copy(name = "${sourceId}__${entry.name}__online".uppercase())
        }
    }

    private fun writeMerged(bundledFile: File, extras: List<NamedEntry>, dest: File) {
        // With no snapshot and no extras, dest is written as an empty file.
        if (!bundledFile.exists()) {
            // No bundled snapshot: write our entries alone.
            dest.writeBytes(encodeEntries(extras))
            return
        }
        val bundledBytes = bundledFile.readBytes()
        // An empty extras list still rewrites dest, which drops entries left by a previous merge.
        if (extras.isEmpty()) {
            dest.writeBytes(bundledBytes)
            return
        }
        val extraBytes = encodeEntries(extras)
        // Plain concatenation is enough because appending serialized protobuf messages merges
        // their repeated fields. The extras become further entries of field 1.
        val merged = ByteArray(bundledBytes.size + extraBytes.size)
        System.arraycopy(bundledBytes, 0, merged, 0, bundledBytes.size)
        System.arraycopy(extraBytes, 0, merged, bundledBytes.size, extraBytes.size)
        dest.writeBytes(merged)
    }

    private fun snapshotBundled(live: File, bundled: File) {
        // The snapshot is written once and then reused. A zero-length snapshot counts as missing
        // and is retaken from the live file.
        if (bundled.exists() && bundled.length() > 0) return
        if (!live.exists()) return
        live.copyTo(bundled, overwrite = true)
    }

    private data class GeoTargetRef(
        val source: GeoSource,
        val kind: GeoKind,
        val category: String,
        val onlineSourceId: String? = null,
    )

    private fun collectGeoTargets(profile: ProfileWithActions): List<GeoTargetRef> {
        return profile.actions
            .flatMap { it.targets }
            .filter { it.targetType == TargetType.GEO }
            .mapNotNull { t ->
                val source = t.geoSource ?: return@mapNotNull null
                // ONLINE values are stored as "<sourceId>/<category>", e.g.
                // "loyalsoldier/steam". A plain <category> (no prefix) is
                // treated as a Loyalsoldier built-in.
                val (onlineSourceId, category) = if (source == GeoSource.ONLINE) {
                    val slash = t.value.indexOf('/')
                    // Only a slash after the first character splits the value. "a/b/c" gives
                    // source "a" and category "b/c", while "/x" is kept whole as the category
                    // under "loyalsoldier".
                    if (slash > 0) t.value.substring(0, slash) to t.value.substring(slash + 1)
                    else "loyalsoldier" to t.value
                } else {
                    null to t.value
                }
                GeoTargetRef(
                    source = source,
                    kind = t.geoKind ?: GeoKind.SITE,
                    category = category,
                    onlineSourceId = onlineSourceId,
                )
            }
            .distinct()
    }

    /**
     * Resolves one CUSTOM-sourced target from the user's imported .dat: scans
     * the raw payload for an entry whose name matches the target's category
     * and appends it as a NamedEntry.
     */
    private fun resolveCustom(
        customDatRaw: ByteArray?,
        target: GeoTargetRef,
        out: MutableList<NamedEntry>,
    ) {
        if (customDatRaw == null) {
            Log.w(TAG, "CUSTOM source has no user .dat imported, skipping ${target.category}")
            return
        }
        val wanted = target.category.lowercase()
        var pos = 0
        while (pos < customDatRaw.size) {
            val (tag, afterTag) = readVarint(customDatRaw, pos)
            // The low 3 bits are the wire type and the rest is the field number. For example, tag
            // 10 is field 1 with wire type 2.
            val fieldNum = (tag shr 3).toInt()
            val wireType = (tag and 0x7L).toInt()
            if (wireType != WIRE_LEN_PREFIX) {
                pos = skipValue(customDatRaw, afterTag, wireType)
                continue
            }
            val (length, afterLen) = readVarint(customDatRaw, afterTag)
            // A varint with bit 63 set reads as negative. Checking against the remaining size also
            // keeps length.toInt() from overflowing. On a bad length the rest of the payload is
            // ignored.
            if (length < 0 || length > customDatRaw.size - afterLen) break
            val end = afterLen + length.toInt()
            if (fieldNum == 1) {
                val entryBytes = customDatRaw.copyOfRange(afterLen, end)
                val (entryName, looksLikeGeoIp) = peekEntryName(entryBytes)
                // Only the first matching entry is taken. The original name's case is kept before
                // uppercasing, so "Steam" becomes "STEAM__CUSTOM".
                if (entryName.lowercase() == wanted) {
                    val name = "${entryName}__custom".uppercase()
                    out += NamedEntry(
                        name = name,
                        rawEntry = entryBytes,
                        looksLikeGeoIp = looksLikeGeoIp,
                    )
                    return
                }
            }
            pos = end
        }
        Log.w(TAG, "CUSTOM category ${target.category} not found in user .dat, skipping")
    }

    /** Returns true if [data] holds an entry whose name matches [requiredCategory], ignoring case. */
    fun baseContainsCategory(data: ByteArray, requiredCategory: String): Boolean {
        val wanted = requiredCategory.lowercase()
        var pos = 0
        while (pos < data.size) {
            val (tag, afterTag) = readVarint(data, pos)
            val fieldNum = (tag shr 3).toInt()
            val wireType = (tag and 0x7L).toInt()
            if (wireType != WIRE_LEN_PREFIX) {
                pos = skipValue(data, afterTag, wireType)
                continue
            }
            val (length, afterLen) = readVarint(data, afterTag)
            if (length < 0 || length > data.size - afterLen) return false
            val end = afterLen + length.toInt()
            if (fieldNum == 1) {
                val entryName = peekEntryName(data.copyOfRange(afterLen, end)).first.lowercase()
                if (entryName == wanted) return true
            }
            pos = end
        }
        return false
    }

    /** Splits a .dat payload into its named entries; names are lowercased, unnamed entries dropped. */
    internal fun parseEntries(data: ByteArray): List<NamedEntry> {
        val out = mutableListOf<NamedEntry>()
        var pos = 0
        while (pos < data.size) {
            val (tag, afterTag) = readVarint(data, pos)
            val fieldNum = (tag shr 3).toInt()
            val wireType = (tag and 0x7L).toInt()
            if (wireType != WIRE_LEN_PREFIX) {
                pos = skipValue(data, afterTag, wireType)
                continue
            }
            val (length, afterLen) = readVarint(data, afterTag)
            if (length < 0 || length > data.size - afterLen) break
            val end = afterLen + length.toInt()
            if (fieldNum == 1) {
                val entryBytes = data.copyOfRange(afterLen, end)
                val (entryName, looksLikeGeoIp) = peekEntryName(entryBytes)
                if (entryName.isNotEmpty()) {
                    out += NamedEntry(entryName.lowercase(), entryBytes, looksLikeGeoIp)
                }
            }
            pos = end
        }
        return out
    }

    data class NamedEntry(
        val name: String,
        val rawEntry: ByteArray,
        val looksLikeGeoIp: Boolean,
    ) {
        /**
         * looksLikeGeoIp is left out of equality and hashing, so two entries differing only in
         * that flag are equal.
         */
        override fun equals(other: Any?) = other is NamedEntry &&
            name == other.name &&
            rawEntry.contentEquals(other.rawEntry)

        override fun hashCode() = name.hashCode() * 31 + rawEntry.contentHashCode()
    }

    /** Reads an entry's name (field 1) and whether its first field 2 looks like a binary IP. */
    private fun peekEntryName(payload: ByteArray) : Pair<String, Boolean> {
        var pos = 0
        var looksLikeGeoIp = false
        var name = ""
        var firstField2Seen = false
        while (pos < payload.size) {
            val (tag, afterTag) = readVarint(payload, pos)
            val fieldNum = (tag shr 3).toInt()
            val wireType = (tag and 0x7L).toInt()
            if (wireType != WIRE_LEN_PREFIX) {
                pos = skipValue(payload, afterTag, wireType)
                continue
            }
            val (length, afterLen) = readVarint(payload, afterTag)
            if (length < 0 || length > payload.size - afterLen) break
            val end = afterLen + length.toInt()
            // Only the first field 1 is used as the name. A later field 1 does not replace it.
            if (fieldNum == 1 && name.isEmpty()) {
                name = String(payload.copyOfRange(afterLen, end), Charsets.UTF_8)
            } else if (fieldNum == 2 && !firstField2Seen) {
                looksLikeGeoIp = innerIpFieldIsBinary(payload.copyOfRange(afterLen, end))
                // The flag stops any later field 2 from changing looksLikeGeoIp, so only the first
                // one is inspected.
                firstField2Seen = true
            }
            pos = end
        }
        return Pair(name, looksLikeGeoIp)
    }

    /** True if the inner message's field 1 is 4 or 16 bytes long (a raw IPv4/IPv6 address). */
    private fun innerIpFieldIsBinary(inner: ByteArray): Boolean {
        var pos = 0
        while (pos < inner.size) {
            val (tag, afterTag) = readVarint(inner, pos)
            val wireType = (tag and 0x7L).toInt()
            // Field 1 must be length-prefixed. If field 1 has another wire type it is skipped, and
            // the result is false unless a later LEN field 1 appears.
            if ((tag shr 3).toInt() == 1 && wireType == WIRE_LEN_PREFIX) {
                val (length, _) = readVarint(inner, afterTag)
                return length == 4L || length == 16L
            }
            pos = skipValue(inner, afterTag, wireType)
        }
        return false
    }

    private fun encodeEntries(entries: List<NamedEntry>): ByteArray {
        val out = ByteArrayOutputStream()
        for (entry in entries) {
            val entryBytes = patchNameInEntry(entry.rawEntry, entry.name)
            // 10 is (1 shl 3) or 2, meaning field 1 with wire type LEN.
            out.write(encodeVarint(10L)) // tag 1, LEN
            out.write(encodeVarint(entryBytes.size.toLong()))
            out.write(entryBytes)
        }
        return out.toByteArray()
    }

    /** Rewrites the entry with [newName] as its first field, dropping the first original name field. */
    @Throws(IOException::class)
    internal fun patchNameInEntry(payload: ByteArray, newName: String): ByteArray {
        val out = ByteArrayOutputStream()
        val nameBytes = newName.toByteArray(Charsets.UTF_8)
        out.write(encodeVarint(10L)) // tag 1, LEN
        out.write(encodeVarint(nameBytes.size.toLong()))
        out.write(nameBytes)
        var nameDropped = false
        var pos = 0
        while (pos < payload.size) {
            val (tag, afterTag) = readVarint(payload, pos)
            val fieldNum = (tag shr 3).toInt()
            val wireType = (tag and 0x7L).toInt()
            // Each field is copied as raw bytes from its tag to its end, so unknown fields survive
            // unchanged. A truncated value is clamped to the payload end.
            val end = skipValue(payload, afterTag, wireType)
            // Only the first LEN field 1 is dropped, because newName has already been written in
            // its place. Any later field 1 is kept.
            if (fieldNum == 1 && wireType == WIRE_LEN_PREFIX && !nameDropped) {
                nameDropped = true
            } else {
                out.write(payload, pos, end - pos)
            }
            pos = end
        }
        return out.toByteArray()
    }

    /** Reads a varint at [start]; returns the value and the position after it. */
    internal fun readVarint(buf: ByteArray, start: Int): Pair<Long, Int> {
        var pos = start
        var result = 0L
        var shift = 0
        do {
            // error() throws IllegalStateException, which buildIfNeeded catches per target.
            if (pos >= buf.size) error("truncated varint")
            val b = buf[pos].toInt()
            pos++
            result = result or ((b and 0xff).toLong() and 0x7fL shl shift)
            if ((b and 0x80) == 0) {
                return result to pos
            }
            shift += 7
        } while (shift <= 63)
        error("varint too long")
    }

    internal fun encodeVarint(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var remaining = value
        var low: Int
        while (true) {
            low = (0x7fL and remaining).toInt()
            // ushr lets negative values end after ten bytes instead of looping forever. For
            // example, 300 encodes as 0xAC 0x02.
            remaining = remaining ushr 7
            if (remaining == 0L) break
            out.write(low or 0x80)
        }
        out.write(low)
        return out.toByteArray()
    }

    /** Returns the position just past a value of the given wire type starting at [start]. */
    private fun skipValue(buf: ByteArray, start: Int, wire: Int): Int {
        val end = when (wire) {
            WIRE_VARINT -> readVarint(buf, start).second
            // Wire type 1 is a fixed 8-byte value and wire type 5 a fixed 4-byte value.
            1 -> start + 8
            WIRE_LEN_PREFIX -> {
                val (length, afterLen) = readVarint(buf, start)
                if (length < 0 || length > buf.size - afterLen) buf.size
                else afterLen + length.toInt()
            }
            5 -> start + 4
            else -> start
        }
        // Clamping to buf.size guarantees the scanning loops end even on truncated data.
        return minOf(end, buf.size)
    }

}

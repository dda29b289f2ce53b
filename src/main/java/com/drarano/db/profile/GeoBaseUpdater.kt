package com.drarano.db.profile

import android.content.Context
import android.util.Log
import com.drarano.ApiConfig
import com.drarano.TunVpnService
import com.drarano.db.SettingsStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the base `geoip.dat` and `geosite.dat` files from the API server
 * and swaps them in under `filesDir`.
 *
 * A swap also overwrites the `bundled-<file>` backup and drops the derived
 * caches (`srs-cache/` and the per-file RU-only / compiled companions), so
 * they are rebuilt from the new base.
 */
object GeoBaseUpdater {
    private const val TAG = "GeoBaseUpdater"

    /** Base files fetched from the server. */
    private val BASE_FILES = listOf("geoip.dat", "geosite.dat")

    /** Categories a downloaded base must contain to be accepted. */
    private const val REQUIRED_GEOIP_CATEGORY = "ru"
    private const val REQUIRED_GEOSITE_CATEGORY = "category-ru"

    /** Overall result of one update pass. */
    enum class Outcome { UPDATED, UNCHANGED, SKIPPED_ENGINE_ACTIVE, FAILED }

    internal enum class FileOutcome { SWAPPED, NOT_MODIFIED, FAILED }

    data class Result(val outcome: Outcome, val changedFiles: List<String> = emptyList())

    /**
     * One-shot: fetch both base files from the server with HTTP validators,
     * validate them and atomically swap the changed ones. Nothing is swapped
     * while the engine is running.
     */
    suspend fun updateNow(ctx: Context): Result = withContext(Dispatchers.IO) {
        if (TunVpnService.isRunning()) {
            Log.i(TAG, "engine active — deferring geo swap")
            return@withContext Result(Outcome.SKIPPED_ENGINE_ACTIVE)
        }

        val changed = mutableListOf<String>()
        var anyFailed = false
        var anyNotModified = false
        for (file in BASE_FILES) {
            // Re-check before every file: the engine may have started
            // during the previous fetch. Report what already landed.
            if (TunVpnService.isRunning()) {
                Log.i(TAG, "engine became active mid-pass — stopping before $file")
                // Files already swapped in this pass stay swapped and are reported, even though
                // the pass stops early.
                return@withContext if (changed.isNotEmpty()) {
                    Result(Outcome.UPDATED, changed)
                } else {
                    Result(Outcome.SKIPPED_ENGINE_ACTIVE)
                }
            }
            when (fetchAndSwap(ctx, file)) {
                FileOutcome.SWAPPED -> changed.add(file)
                FileOutcome.NOT_MODIFIED -> anyNotModified = true
                FileOutcome.FAILED -> anyFailed = true
            }
        }
        if (changed.isNotEmpty()) {
            SettingsStore.setGeoLastUpdateAt(ctx, System.currentTimeMillis())
            Log.i(TAG, "geo base updated: ${changed.joinToString()}")
        }
        when {
            // A swap outranks a failure. If one file is swapped and the other fails, the pass
            // still reports UPDATED.
            changed.isNotEmpty() -> Result(Outcome.UPDATED, changed)
            anyFailed -> Result(Outcome.FAILED)
            anyNotModified -> Result(Outcome.UNCHANGED)
            else -> Result(Outcome.UNCHANGED)
        }
    }

    private fun fetchAndSwap(ctx: Context, file: String): FileOutcome {
        val url = ApiConfig.BASE_URL + ApiConfig.pathGeoBaseFile(file)
        val (etag, lastModified) = SettingsStore.geoValidators(ctx, file)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // The read timeout applies to each blocking read, not to the whole 60-second download.
            connectTimeout = 8_000
            readTimeout = 60_000
            requestMethod = "GET"
            // Setting Accept-Encoding ourselves turns off HttpURLConnection's transparent gunzip,
            // which is why the body is decompressed by hand below.
            setRequestProperty("Accept-Encoding", "gzip")
            if (!etag.isNullOrEmpty()) setRequestProperty("If-None-Match", etag)
            if (!lastModified.isNullOrEmpty()) setRequestProperty("If-Modified-Since", lastModified)
        }
        try {
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.i(TAG, "$file unchanged (304)")
                return FileOutcome.NOT_MODIFIED
            }
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "$file: HTTP $code")
                return FileOutcome.FAILED
            }
            // Decompress explicitly when the server answered with gzip.
            val bytes = conn.inputStream.use { raw ->
                val stream = if (conn.contentEncoding.equals("gzip", ignoreCase = true)) {
                    GZIPInputStream(raw)
                } else {
                    raw
                }
                // The whole body is buffered because validation and both writes need the complete
                // byte array.
                stream.readBytes()
            }
            if (!isValidBase(file, bytes)) {
                Log.w(TAG, "$file failed validation (${bytes.size} bytes) — not swapping")
                return FileOutcome.FAILED
            }
            // The engine may have started while downloading; never swap
            // under a running engine.
            if (TunVpnService.isRunning()) {
                Log.i(TAG, "$file: engine active at swap time — skipping, will retry")
                // This reports FAILED rather than NOT_MODIFIED, and no validators are stored, so
                // the file is fetched again on the next pass.
                return FileOutcome.FAILED
            }
            swapBase(ctx, file, bytes)
            // Validators are saved only after a successful swap. A failed or skipped swap keeps
            // the old ones, so the next pass downloads the full file again.
            SettingsStore.setGeoValidators(ctx, file, conn.getHeaderField("ETag"), conn.getHeaderField("Last-Modified"))
            Log.i(TAG, "$file swapped (${bytes.size} bytes)")
            return FileOutcome.SWAPPED
        } catch (e: Exception) {
            Log.w(TAG, "$file update failed", e)
            return FileOutcome.FAILED
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A downloaded base is accepted only if it is at least 1 KiB and
     * contains the required RU category (`geoip:ru` or
     * `geosite:category-ru`).
     */
    private fun isValidBase(file: String, bytes: ByteArray): Boolean {
        // Bodies under 1024 bytes are rejected before any parsing is attempted.
        if (bytes.size < 1024) return false
        return try {
            val category =
                if (file == "geosite.dat") REQUIRED_GEOSITE_CATEGORY else REQUIRED_GEOIP_CATEGORY
            GeoMerger.baseContainsCategory(bytes, category)
        } catch (e: Exception) {
            Log.w(TAG, "$file parse failed during validation", e)
            false
        }
    }

    private fun swapBase(ctx: Context, file: String, bytes: ByteArray) {
        val dir = ctx.filesDir
        // The base is written first, then the backup, then the caches are dropped. An exception at
        // any step is caught by the caller as FAILED.
        atomicWrite(File(dir, file), bytes)
        // Keep the bundled backup in step with the new base.
        atomicWrite(File(dir, "bundled-$file"), bytes)
        // Derived files are stale now; drop them so they get rebuilt.
        File(dir, "srs-cache").deleteRecursively()
        if (file == "geosite.dat") {
            File(dir, "geosite-ru-only.dat").delete()
            File(dir, "geosite-ru.srs").delete()
        } else {
            File(dir, "geoip.metadb").delete()
            File(dir, "geoip-ru.srs").delete()
        }
    }

    /** Writes to a `.tmp` sibling and renames it over [dest], copying if the rename fails. */
    private fun atomicWrite(dest: File, bytes: ByteArray) {
        val tmp = File(dest.parentFile, dest.name + ".tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the copy overwrites dest in place and the temp file is removed. A
        // write that throws earlier leaves dest untouched.
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }
}

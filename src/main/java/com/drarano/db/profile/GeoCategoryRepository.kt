package com.drarano.db.profile

import android.content.Context
import android.util.Log
import com.drarano.ApiConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Repository for on-demand geo data categories. Two responsibilities:
 *
 *  1. [listCategories] — fetch the category manifest from the server so the UI
 *     can render the category picker without knowing the file structure.
 *  2. [ensureCached] — make sure the selected files are on the local disk,
 *     downloading misses from the server.
 *
 * The downloaded files live under
 *   `<filesDir>/geo-cache/<source>/<file>`
 */
class GeoCategoryRepository(private val context: Context) {

    data class Category(
        val name: String,
        val type: String,
        val domainCount: Int,
        val sizeBytes: Long,
        val srsSizeBytes: Long,
    )

    data class Manifest(
        val source: String,
        val kind: String,
        val categories: List<Category>,
    )

    /**
     * Recomputed on every access, so the directory is recreated with mkdirs() even after it has
     * been deleted.
     */
    private val cacheRoot: File
        get() = File(context.filesDir, "geo-cache").also { it.mkdirs() }

    /** List of source names the server exposes; empty on failure. */
    suspend fun listSources(): List<String> = withContext(Dispatchers.IO) {
        val url = ApiConfig.BASE_URL + "/v1/geo/sources"
        val body = httpGet(url) ?: return@withContext emptyList()
        try {
            // A body without a "sources" array gives an empty list, the same result as a network
            // failure.
            val arr = JSONObject(body).optJSONArray("sources") ?: return@withContext emptyList()
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) {
            Log.w(TAG, "listSources: parse failed", e)
            emptyList()
        }
    }

    /** Pull the category manifest for [source].  Returns null on request
     *  or parse failure. */
    suspend fun listCategories(source: String): Manifest? = withContext(Dispatchers.IO) {
        val url = ApiConfig.BASE_URL + ApiConfig.pathGeoCategories(source)
        val body = httpGet(url) ?: return@withContext null
        try {
            val root = JSONObject(body)
            // When the server omits "kind", the manifest is read as "geosite".
            val kind = root.optString("kind", "geosite")
            val arr = root.optJSONArray("categories") ?: return@withContext null
            // getString("name") throws on an entry without a name, and that drops the whole
            // manifest to null. The other fields fall back to 0 or an empty string.
            val items = (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                Category(
                    name = obj.getString("name"),
                    type = obj.optString("type"),
                    domainCount = obj.optInt("domain_count", 0),
                    sizeBytes = obj.optLong("size_bytes", 0L),
                    srsSizeBytes = obj.optLong("srs_size_bytes", 0L),
                )
            }
            Manifest(source = source, kind = kind, categories = items)
        } catch (e: Exception) {
            Log.w(TAG, "listCategories($source): parse failed", e)
            null
        }
    }

    /**
     * Download (if missing or empty) the file [fileName] of [source].
     * Returns the cached file, or null on failure.
     *
     * Layout under `<filesDir>/geo-cache/<source>/<file>`.
     */
    suspend fun ensureCached(source: String, fileName: String): File? = withContext(Dispatchers.IO) {
        val dir = File(cacheRoot, source).also { it.mkdirs() }
        val target = File(dir, fileName)
        // Any non-empty file counts as complete. This holds only because downloads first land in
        // the .partial file.
        if (target.exists() && target.length() > 0) {
            // Treat presence as good enough; cached files are never refreshed here.
            return@withContext target
        }
        val url = ApiConfig.BASE_URL + ApiConfig.pathGeoFile(source, fileName)
        // A failed or interrupted copy can leave only this file, so a truncated download never
        // appears under the final name.
        val tmp = File(dir, "$fileName.partial")
        val ok = httpDownload(url, tmp)
        if (!ok) {
            tmp.delete()
            return@withContext null
        }
        // renameTo may fail, for example when the target already exists. In that case the copy
        // overwrites the target.
        if (!tmp.renameTo(target)) {
            // Rename failed — copy + delete instead.
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        target
    }

    /** Drop everything cached for [source]. */
    suspend fun clearCache(source: String) = withContext(Dispatchers.IO) {
        // The next ensureCached for this source recreates the directory and downloads everything
        // again.
        val dir = File(cacheRoot, source)
        dir.deleteRecursively()
    }

    private fun httpGet(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            requestMethod = "GET"
        }
        return try {
            // Only exactly 200 counts as success. Other 2xx codes and redirects that are not
            // followed return null.
            if (conn.responseCode == 200) {
                conn.inputStream.bufferedReader().readText()
            } else {
                Log.w(TAG, "httpGet $url: ${conn.responseCode}")
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "httpGet $url failed", e)
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun httpDownload(url: String, dest: File): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            // Reads get a longer timeout than httpGet because file bodies can be large.
            readTimeout = 30_000
            requestMethod = "GET"
        }
        return try {
            // The early return still runs the finally block, so the connection is always
            // disconnected.
            if (conn.responseCode != 200) {
                Log.w(TAG, "httpDownload $url: ${conn.responseCode}")
                return false
            }
            conn.inputStream.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "httpDownload $url failed", e)
            false
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val TAG = "GeoCategoryRepository"
    }
}

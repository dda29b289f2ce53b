/*
 * Compares the installed version code with a version record fetched from the backend's /v1/version
 * endpoint and, when the server's code is higher, shows a dialog whose download button opens the
 * APK link through an ACTION_VIEW intent. Both entry points share the in-memory checked flag:
 * checkOnce runs at most once per process and is also throttled by a timestamp in
 * SharedPreferences, while forceCheck ignores both and reports every outcome. Fetching and parsing
 * run on Dispatchers.IO, but toasts and dialogs are shown on the caller's scope, so that scope
 * must run on the main thread.
 */
package com.drarano

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

object UpdateChecker {

    private const val TAG = "UpdateChecker"

    // ── Internal models ───────────────────────────────────────────────

    private data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val releaseNotes: String
    )

    // ── Public API ────────────────────────────────────────────────────

    @Volatile
    private var checked = false

    private const val PREFS_UPDATE = "update_checker"
    private const val KEY_LAST_PROMPT_AT = "last_update_prompt_at"

    // Don't nag more than once per day.
    private const val PROMPT_INTERVAL_MS = 24L * 60 * 60 * 1000

    /**
     * Returns 0 when no prompt was ever recorded, so the elapsed time is huge and the first prompt
     * is never throttled.
     */
    private fun lastPromptAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_PROMPT_AT, 0L)

    /**
     * apply writes asynchronously; the timestamp is recorded before the dialog appears, so
     * dismissing or cancelling still starts the 24h window.
     */
    private fun recordPromptShown(ctx: Context) {
        ctx.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_PROMPT_AT, System.currentTimeMillis()).apply()
    }

    /**
     * Checks for available updates. Safe to call multiple times —
     * only makes network call once per app session.
     */
    fun checkOnce(scope: CoroutineScope, context: Context) {
        if (checked) return
        // Set before launching, so a second call returns at once, and a failed fetch still uses up
        // this session's check.
        checked = true

        scope.launch {
            try {
                // A null result (non-200 or unparsable body) ends silently; timeouts and missing
                // JSON keys throw and reach the catch below.
                val info = withContext(Dispatchers.IO) { fetchVersionInfo() } ?: return@launch
                val installed = currentVersionCode(context)
                // Equal codes mean no update; if the installed code lookup failed it is 0, so any
                // positive server code prompts.
                if (info.versionCode <= installed) return@launch

                // Throttle: don't re-prompt within 24h. "Позже" still counts as shown.
                val sinceLast = System.currentTimeMillis() - lastPromptAt(context)
                // Example: last prompt 3h ago gives sinceLast 10,800,000, below 86,400,000, so
                // nothing is shown.
                if (sinceLast < PROMPT_INTERVAL_MS) {
                    Log.d(TAG, "update prompt throttled (last shown ${sinceLast}ms ago, < 24h)")
                    return@launch
                }

                showUpdateDialog(context, info)
            } catch (e: Exception) {
                Log.d(TAG, "Update check failed: ${e.message}")
            }
        }
    }

    /**
     * Manual check.
     * Always runs regardless of the checked flag, shows toast if up to date.
     */
    fun forceCheck(scope: CoroutineScope, context: Context) {
        scope.launch {
            // Exceptions become null so network errors and bad responses produce the same failure
            // toast.
            val info = try {
                withContext(Dispatchers.IO) { fetchVersionInfo() }
            } catch (e: Exception) {
                Log.d(TAG, "Manual update check failed: ${e.message}")
                null
            }

            if (info == null) {
                Toast.makeText(context, "Не удалось проверить обновления", Toast.LENGTH_SHORT).show()
                return@launch
            }

            val installed = currentVersionCode(context)
            if (info.versionCode <= installed) {
                Toast.makeText(
                    context,
                    "Установлена последняя версия (${currentVersionName(context)})",
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }

            // Mark the session as checked so checkOnce doesn't prompt again
            checked = true
            showUpdateDialog(context, info)
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────

    private fun fetchVersionInfo(): VersionInfo? {
        val url = URL("${ApiConfig.BASE_URL}/v1/version")
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 6_000
            conn.readTimeout = 6_000
            conn.requestMethod = "GET"
            // Reading responseCode performs the connection, so connect timeouts surface here.
            if (conn.responseCode != 200) {
                Log.d(TAG, "fetchVersionInfo: non-200 response ${conn.responseCode}")
                return null
            }
            val body = conn.inputStream.bufferedReader().readText()
            val json = try {
                JSONObject(body)
            } catch (e: JSONException) {
                // Only the first 200 characters of the body are logged.
                Log.w(TAG, "fetchVersionInfo: JSON parse error — ${e.message}. Body prefix: ${body.take(200)}")
                return null
            }
            // getInt and getString throw JSONException for missing or mistyped fields, which
            // propagates to the caller; release_notes alone falls back to empty.
            VersionInfo(
                versionCode  = json.getInt("version_code"),
                versionName  = json.getString("version_name"),
                apkUrl       = json.getString("apk_url"),
                releaseNotes = json.optString("release_notes", "")
            )
        } finally {
            // Runs on every exit, including the early null returns.
            conn.disconnect()
        }
    }

    private fun showUpdateDialog(context: Context, info: VersionInfo) {
        recordPromptShown(context)
        val current = currentVersionName(context)
        // Example: notes "Fixes", current 1.2, new 1.3 give "Fixes", a blank line, then the two
        // version lines; blank notes skip the first part.
        val message = buildString {
            if (info.releaseNotes.isNotBlank()) {
                append(info.releaseNotes)
                append("\n\n")
            }
            append("Текущая версия: $current\n")
            append("Новая версия: ${info.versionName}")
        }

        // FLAG_ACTIVITY_NEW_TASK lets the download intent start even when the context is not an
        // Activity.
        AlertDialog.Builder(context)
            .setTitle("Доступно обновление ${info.versionName}")
            .setMessage(message)
            .setPositiveButton("Скачать") { _, _ ->
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            .setNegativeButton("Позже", null)
            .setCancelable(true)
            .show()
    }

    private fun currentVersionCode(context: Context): Int = try {
        // On API 28+ the long version code is truncated to Int to match the server's integer
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        else
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (_: Throwable) {
        0
    }

    /**
     * A null versionName is not replaced, so it appears as "null" in messages; only a thrown
     * lookup yields "?".
     */
    private fun currentVersionName(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (_: Throwable) {
        "?"
    }
}

package com.drarano

import android.content.Context
import android.os.Build
import com.drarano.engine.CoreLogFiles
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Диагностический отчёт: zip очищенных журналов (и, по желанию, документа, переданного ядру)
 * отправляется на сервер отчётов, который отвечает идентификатором отчёта.
 */
object DiagReporter {
    private val CORE_LOGS = listOf("xray_error.log", "mihomo_stderr.log", "singbox.log", "libbox_stderr.log")
    private val PASSED_CONFIGS = listOf("xray_config_passed.json", "mihomo_config_passed.yaml", "singbox_config_passed.json")

    data class Options(val includeConfig: Boolean, val comment: String)

    sealed class Result {
        data class Success(val reportId: String) : Result()
        data class Failure(val message: String) : Result()
    }

    fun buildArchive(activity: Context, opts: Options): File {
        DiagSanitizer.refreshStoredShareSecrets(activity)
        val snapshot = DiagSanitizer.needleSnapshot()
        val zip = File(activity.cacheDir, "diag_report.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            val writer = OutputStreamWriter(out, Charsets.UTF_8)
            out.putNextEntry(ZipEntry("report.txt"))
            writer.write("comment: ${DiagSanitizer.redactKnownSecrets(opts.comment)}\n")
            writer.write("android: ${Build.VERSION.SDK_INT}\n")
            writer.write("created: ${System.currentTimeMillis()}\n")
            writer.flush()
            out.closeEntry()
            val files = CORE_LOGS.map { File(activity.filesDir, it) } + listOfNotNull(DiagLog.fileOrNull()) +
                (if (opts.includeConfig) PASSED_CONFIGS.map { File(activity.filesDir, it) } else emptyList())
            CoreLogFiles.exclusive {
                for (file in files) {
                    val source = try {
                        DiagSanitizer.openLiveSource(file)
                    } catch (_: FileNotFoundException) {
                        continue
                    }
                    source.use {
                        out.putNextEntry(ZipEntry(file.name))
                        DiagSanitizer.redactKnownSecretsStream(it.reader(), writer, snapshot)
                        writer.flush()
                        out.closeEntry()
                    }
                }
            }
        }
        return zip
    }

    fun upload(zip: File, deviceId: String, url: String): Result {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/zip")
            conn.setRequestProperty("X-Device-Id", deviceId)
            conn.setFixedLengthStreamingMode(zip.length())
            conn.outputStream.use { out -> zip.inputStream().use { it.copyTo(out) } }
            if (conn.responseCode !in 200..299) return Result.Failure("HTTP ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().readText()
            Result.Success(JSONObject(body).optString("report_id"))
        } catch (e: IOException) {
            Result.Failure(e.message ?: e.javaClass.simpleName)
        } catch (e: JSONException) {
            Result.Failure(e.message ?: e.javaClass.simpleName)
        } finally {
            conn.disconnect()
        }
    }
}

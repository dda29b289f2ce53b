/*
 * Appends timestamped lines with level, event and key=value fields to a file in the app's files
 * directory, with known secrets redacted from each line before it is written. init must be called
 * first: it stores the application context and sets the file, and until then write and clear do
 * nothing. Each write refreshes the secrets from settings, then, under the object lock, halves an
 * oversized file and appends the line.
 */
package com.drarano

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Лёгкий структурированный диагностический журнал. Пишет строки `key=value` в файл `diag.log`
 * приложения; перед записью строка проходит через [DiagSanitizer.redactKnownSecrets].
 * Когда файл превышает [MAX_BYTES], отбрасывается его первая половина.
 */
object DiagLog {
    private const val FILENAME = "diag.log"
    private const val MAX_BYTES = 1_048_576L

    @Volatile private var file: File? = null
    @Volatile private var appContext: Context? = null
    private val timeFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        appContext = app
        // Double-checked, so stored secrets are refreshed only by the first init; later calls only
        // replace appContext.
        if (file == null) {
            synchronized(this) {
                if (file == null) {
                    runCatching { DiagSanitizer.refreshStoredShareSecrets(app) }
                    file = File(app.filesDir, FILENAME)
                }
            }
        }
    }

    fun info(event: String, vararg fields: Pair<String, Any?>) = write("info", event, fields)
    fun warn(event: String, vararg fields: Pair<String, Any?>) = write("warn", event, fields)
    fun error(event: String, vararg fields: Pair<String, Any?>) = write("error", event, fields)

    /** Обнуляет файл диагностики; до [init] ничего не делает. */
    fun clear() = synchronized(this) {
        file?.let { runCatching { it.writeText("") } }
        Unit
    }

    private fun write(level: String, event: String, fields: Array<out Pair<String, Any?>>) {
        val f = file ?: return
        // SimpleDateFormat не потокобезопасен
        val now: String = synchronized(this) { timeFmt.format(Date()) }

        val sb = StringBuilder(64 + fields.size * 24)
        sb.append(now)
        sb.append(" lvl="); sb.append(level)
        sb.append(" ev="); sb.append(event)
        for (fld in fields) {
            sb.append(' '); sb.append(fld.first); sb.append('=')
            sb.append(formatValue(fld.second))
        }
        sb.append('\n')
        // Обновить список известных секретов из настроек; ошибки игнорируются.
        appContext?.let { runCatching { DiagSanitizer.refreshSettingsShareSecrets(it) } }
        val safeLine = DiagSanitizer.redactKnownSecrets(sb.toString())
        synchronized(this) {
            try {
                // Size is checked before appending, so the file can exceed MAX_BYTES by up to one
                // line until the next write trims it.
                if (f.exists() && f.length() > MAX_BYTES) rollIfNeeded(f)
                FileWriter(f, true).use { it.write(safeLine) }
            } catch (e: Exception) {
                Log.w("DiagLog", "write failed: ${e.message}")
            }
        }
    }

    private fun rollIfNeeded(f: File) {
        runCatching {
            val bytes = f.readBytes()
            // For 1,048,577 bytes, half is 524,288 and the 524,289 bytes after it are kept; the
            // cut is by bytes, not at a line break.
            val half = bytes.size / 2
            val tail = bytes.copyOfRange(half, bytes.size)
            f.writeBytes(tail)
        }
    }

    /** Значение в кавычках, если оно пустое или содержит пробелы, кавычки или '='. */
    private fun formatValue(v: Any?): String {
        // Null becomes an empty string and is therefore written as "".
        var s = v?.toString() ?: ""
        if (s.isEmpty()) return "\"\""
        // For example, the value a b is written as "a b", and the value x is left unquoted.
        for (c in s) if (c == '"' || c == '=' || c.isWhitespace()) {
            s = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r") + "\""
            break
        }
        return s
    }

    fun fileOrNull(): File? = file
}

package com.drarano

import android.content.Context
import com.drarano.db.LiftedSecretsHistory
import com.drarano.db.SettingsStore
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.Writer

/**
 * Очистка журналов от секретов общего доступа: учётные данные раздачи из [SettingsStore] и все
 * секреты, когда-либо переданные ядру ([LiftedSecretsHistory]), заменяются в каждой строке, которую
 * приложение показывает, копирует, отправляет или кладёт в отчёт. Пока история не прочитана,
 * [liftedHistoryKnown] ложно, и вызывающие не выдают текст журнала.
 */
object DiagSanitizer {
    private const val MASK = "<скрыто>"
    private const val WITHHELD = "<скрыто: данные очистки журнала недоступны>"
    private const val BUFFER_CHARS = 8192

    /** Секреты подъёма не сохранены в истории, поэтому передавать их ядру нельзя. */
    class LiftSecretsNotPersisted(message: String, cause: Throwable? = null) : Exception(message, cause)

    /** Секреты на один момент, длинные первыми, и была ли прочитана история. */
    class NeedleSnapshot internal constructor(internal val known: Boolean, internal val needles: List<String>)

    /** Файл журнала, открытый для выгрузки: [reader] отдаёт только байты, что были в нём при открытии. */
    class LiveSource internal constructor(private val input: FileInputStream) : Closeable {
        private val size = input.channel.size()

        fun reader(): Reader = InputStreamReader(object : InputStream() {
            private var left = size

            override fun read(): Int =
                if (left <= 0) -1 else input.read().also { if (it >= 0) left-- }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                return input.read(b, off, minOf(len.toLong(), left).toInt()).also { if (it > 0) left -= it }
            }
        }, Charsets.UTF_8)

        override fun close() = input.close()
    }

    @Volatile private var historyKnown = false
    @Volatile private var history: Set<String> = emptySet()
    @Volatile private var settingsSecrets: Set<String> = emptySet()
    @Volatile private var needles: List<String> = emptyList()

    /** Подключает хранилища секретов в процессе; вызывается при старте каждого процесса. */
    fun attachStore(ctx: Context) = refreshStoredShareSecrets(ctx.applicationContext ?: ctx)

    /** История подъёмов и учётные данные из настроек. */
    fun refreshStoredShareSecrets(ctx: Context) {
        reloadLiftedHistory(ctx)
        refreshSettingsShareSecrets(ctx)
    }

    /** Перечитывает историю; при ошибке чтения прежние секреты остаются, а история считается неизвестной. */
    fun reloadLiftedHistory(ctx: Context) {
        when (val load = LiftedSecretsHistory.load(ctx)) {
            is LiftedSecretsHistory.Load.Values -> {
                history = load.values
                historyKnown = true
            }
            is LiftedSecretsHistory.Load.Failed -> historyKnown = false
        }
        rebuild()
    }

    fun refreshSettingsShareSecrets(ctx: Context) {
        settingsSecrets = setOf(SettingsStore.proxyAuthUser(ctx), SettingsStore.proxyAuthPass(ctx))
        rebuild()
    }

    @Synchronized
    private fun rebuild() {
        needles = (history + settingsSecrets).filter { it.isNotEmpty() }.sortedByDescending { it.length }
    }

    fun liftedHistoryKnown(): Boolean = historyKnown

    fun redactKnownSecrets(s: String): String {
        val current = needles
        if (current.isEmpty()) return s
        val out = StringBuilder(s.length)
        redact(s, current, s.length, out)
        return out.toString()
    }

    /** Текст для отправки: очищенный, или заглушка, пока история неизвестна. */
    fun redactShareSecrets(ctx: Context, text: String): String {
        refreshStoredShareSecrets(ctx)
        return if (historyKnown) redactKnownSecrets(text) else WITHHELD
    }

    fun openLiveSource(file: File): LiveSource = LiveSource(FileInputStream(file))

    fun needleSnapshot(): NeedleSnapshot = NeedleSnapshot(historyKnown, needles)

    /** Потоковая очистка: тот же результат, что у [redactKnownSecrets] для всего текста сразу. */
    fun redactKnownSecretsStream(input: Reader, out: Writer, snapshot: NeedleSnapshot) {
        if (!snapshot.known) {
            out.write(WITHHELD)
            return
        }
        // A match starting at a position is decided once the longest needle fits after it, so
        // that much of the tail waits for the next read.
        val lookahead = (snapshot.needles.firstOrNull()?.length ?: 1) - 1
        val buf = CharArray(BUFFER_CHARS)
        val pending = StringBuilder()
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            pending.append(buf, 0, n)
            val done = redact(pending, snapshot.needles, pending.length - lookahead, out)
            pending.delete(0, done)
        }
        redact(pending, snapshot.needles, pending.length, out)
    }

    /**
     * Writes [text] up to [limit] to [out] with each needle starting before [limit] masked, the longest
     * one where several start at the same place; returns where it stopped (past [limit] after a match
     * that runs over it).
     */
    private fun redact(text: CharSequence, needles: List<String>, limit: Int, out: Appendable): Int {
        var i = 0
        var plain = 0
        while (i < limit) {
            val hit = needles.firstOrNull { text.startsWith(it, i) }
            if (hit != null) {
                out.append(text, plain, i).append(MASK)
                i += hit.length
                plain = i
            } else {
                i++
            }
        }
        out.append(text, plain, i)
        return i
    }
}

package com.drarano

import android.util.Log

/**
 * Зеркало служебных сообщений в системный журнал Android.
 * Текст проходит через [DiagSanitizer.redactKnownSecrets]; пока очистка недоступна
 * ([DiagSanitizer.liftedHistoryKnown] ложно), вместо текста пишется заглушка.
 */
object CoreLogcat {

    private const val DEBUG = 5

    /** Отправить одну уже составленную строку в системный журнал с уровнем [level]. */
    fun emit(tag: String, level: Int, message: String) {
        val clean = cleaned(message)
        // Levels 0 to 4 map to wtf, error, error, warn and info. Any other value, including DEBUG
        // (5) and negatives, is logged as debug.
        when (level) {
            0 -> Log.wtf(tag, "[box] $clean")
            1, 2 -> Log.e(tag, "[box] $clean")
            3 -> Log.w(tag, "[box] $clean")
            4 -> Log.i(tag, "[box] $clean")
            else -> Log.d(tag, "[box] $clean")
        }
    }

    /** Ошибка; при наличии [failure] к сообщению добавляется stack trace. */
    fun error(tag: String, message: String, failure: Throwable? = null) {
        val text = if (failure != null) {
            // The stack trace is joined before cleaning, so secrets in exception messages are
            // redacted as well.
            message + "\n" + Log.getStackTraceString(failure)
        } else {
            message
        }
        // Unlike emit, this output has no "[box]" prefix.
        Log.e(tag, cleaned(text))
    }

    /** Скрывает известные секреты; без данных очистки текст целиком заменяется заглушкой. */
    private fun cleaned(text: String): String = if (DiagSanitizer.liftedHistoryKnown()) {
        DiagSanitizer.redactKnownSecrets(text)
    } else "<скрыто: данные очистки журнала недоступны>"

    fun emitDebug(tag: String, message: String) = emit(tag, DEBUG, message)
}

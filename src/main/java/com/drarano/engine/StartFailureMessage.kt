package com.drarano.engine

// User-facing start-failure messages, keyed by the classification token
// returned from [engineStartFailureSource].
object StartFailureMessage {

    /**
     * Joined with ": " before a raw exception message; the fixed messages begin with the same
     * word.
     */
    const val PREFIX = "Ошибка"

    const val SYSTEM_TUN_REFUSED =
        "Ошибка: система не выдала VPN-туннель. " +
            "Сервер тут не при чём — смена подключения не поможет. " +
            "Обычно мешает другой активный VPN: отключите его и повторите."

    const val ENGINE_DID_NOT_START =
        "Ошибка: движок не запустился. Сервер тут не при чём — " +
            "смена подключения не поможет. Попробуйте ещё раз; если повторяется — " +
            "перезапустите телефон."

    /**
     * Used when the source is unrecognised and the exception is null or its message null or blank.
     */
    const val UNKNOWN = "Ошибка: не удалось запустить подключение."

    /**
     * User-facing message for a start failure: fixed copy for the known
     * failure sources, otherwise the exception's non-blank message with
     * [PREFIX], or [UNKNOWN].
     */
    fun forUser(e: Throwable?): String = when (engineStartFailureSource(e)) {
        "vpn_establish" -> SYSTEM_TUN_REFUSED
        "engine_bind" -> ENGINE_DID_NOT_START
        else -> e?.message?.takeIf { it.isNotBlank() }?.let { "$PREFIX: $it" } ?: UNKNOWN
    }
}

package com.drarano

/**
 * Типизированный «подъём отложен». НЕ фатальная ошибка, а просьба повторить позже;
 * [reasonCode] — причина отсрочки, например [NO_NETWORK].
 */
class LiftDeferred(
    val reasonCode: String,
) : Exception("подъём отложен: $reasonCode") {
    companion object {
        /**
         * Value equals its name, so the message reads "подъём отложен: NO_NETWORK".
         */
        const val NO_NETWORK = "NO_NETWORK"

        /** Статус для отложенного подъёма без сети. */
        const val STATUS_WAITING_FOR_NETWORK = "Нет сети — ожидание"
    }
}

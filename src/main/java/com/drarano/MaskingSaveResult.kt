package com.drarano

/**
 * Итог applyMaskingSettings.
 */
enum class MaskingSaveResult {
    /** Сохранено, идёт переподключение. */
    SAVED_RECONNECTING,

    /** В бездействии — настройки применятся при следующем включении. */
    SAVED_INACTIVE,

    /** Экран нацелен не в текущее состояние → сохранение отброшено. */
    STALE_REJECTED,

    /** Сохранение заблокировано. */
    LOCKED,

    /** Инстанс сервиса недоступен. */
    GONE,
}

package com.drarano

import com.drarano.db.ConnectionMode

/**
 * Чистая функция без контекста: защищать сокет через `protect()` (режим с TUN)
 * или вернуть успех, ничего не делая (режим без TUN).
 */
object ProtectDecision {
    enum class Answer { PROTECT, SUCCEED_WITHOUT_PROTECT }

    /**
     * Only hasTun decides the answer; all other fields of mode are ignored.
     */
    fun of(mode: ConnectionMode): Answer =
        if (mode.hasTun) Answer.PROTECT else Answer.SUCCEED_WITHOUT_PROTECT
}

package com.drarano

/**
 * Решение «применить новые маскировочные настройки»: переподключать
 * ли туннель или достаточно сохранить.
 */
object MaskingApplyDecision {
    /**
     * @param tunnelRunning активен ли сейчас туннель вообще.
     * @param runningEntryId сервер, к которому сейчас подключён туннель.
     * @param editedEntryId запись, у которой пользователь редактировал
     *   маскировку; учитывается только положительный id.
     *
     * Переподключаем только если редактировали именно тот сервер, на
     * котором работает туннель прямо сейчас.
     */
    fun decide(tunnelRunning: Boolean, runningEntryId: Long, editedEntryId: Long): MaskingApplyOutcome =
        if (tunnelRunning && editedEntryId > 0 && runningEntryId == editedEntryId) {
            // The id must be positive, so two matching ids of 0 never cause a reconnect.
            MaskingApplyOutcome.RECONNECT
        } else {
            // Covers a stopped tunnel, an id of zero or below, or edits to another server.
            MaskingApplyOutcome.SAVE_ONLY
        }
}

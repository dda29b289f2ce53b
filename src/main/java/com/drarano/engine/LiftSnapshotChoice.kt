package com.drarano.engine

/**
 * LiftSnapshotChoice — чистое ядро выбора источника снимка для подъёма:
 * что делать, когда снимка нет, и откуда берётся снимок для каждого пути
 * подъёма ([LiftEntry]).
 */
object LiftSnapshotChoice {

    /** Имя события потери снимка. */
    const val EV_SNAPSHOT_LOST = "lift.snapshot_lost"

    /** Почему снимок не пришёл (два случая ниже). */
    enum class Absence {
        /** Intent пришёл без снимка. */
        INTENT_WITHOUT_SNAPSHOT,

        /** Живой Intent есть, сохранённой копии снимка нет. */
        NO_SAVED_COPY_WITH_LIVE_INTENT,
    }

    /**
     * Решение при absent-снимке: поднять как НОВЫЙ по текущим Settings
     * ([LiftAsNew], источник [SnapshotSource.SETTINGS]) или отказать без
     * подъёма ([Refuse]).
     */
    sealed interface AbsentDecision {
        /**
         * Both decisions expose event and fields, so a caller can log either outcome the same way
         * without branching on the type.
         */
        val event: String
        val fields: List<Pair<String, Any?>>

        /** Подъём как новый по записи Settings [entryId]. */
        data class LiftAsNew(
            val entryId: Long,
            val absence: Absence,
        ) : AbsentDecision {
            /** Всегда Settings — по конструкции (см. [whenAbsent]). */
            val source: SnapshotSource get() = SnapshotSource.SETTINGS

            /** Входящий документ всегда отбрасывается. */
            val discardIncomingDocument: Boolean get() = true

            // Both decisions emit EV_SNAPSHOT_LOST, and the "outcome" field tells them apart.
            override val event: String get() = EV_SNAPSHOT_LOST

            override val fields: List<Pair<String, Any?>>
                get() = listOf(
                    "absence" to absence.name,
                    "entry_id" to entryId,
                    "outcome" to "lift_as_new",
                )
        }

        data class Refuse(val absence: Absence) : AbsentDecision {
            override val event: String get() = EV_SNAPSHOT_LOST

            /**
             * entry_id is kept with a null value, so both decisions log the same three keys in the
             * same order.
             */
            override val fields: List<Pair<String, Any?>>
                get() = listOf(
                    "absence" to absence.name,
                    "entry_id" to null,
                    "outcome" to "refused",
                )
        }
    }

    /**
     * Решить при absent-снимке: положительный [entryId] — [LiftAsNew],
     * иначе (null или ≤ 0) — [Refuse].
     */
    fun whenAbsent(
        absence: Absence,
        entryId: Long?,
    ): AbsentDecision =
        if (entryId != null && entryId > 0L) {
            // Only a strictly positive entryId is accepted. For example, 7 gives LiftAsNew(7,
            // absence).
            AbsentDecision.LiftAsNew(entryId, absence)
        } else {
            // null, 0 and negative ids all end here. No lift happens, and the absence reason is
            // still reported.
            AbsentDecision.Refuse(absence)
        }

    /** Откуда собран снимок. */
    enum class SnapshotSource {
        /** Из текущих Settings. */
        SETTINGS,

        /** Из прошлого подъёма. */
        PREVIOUS_LIFT,

        /** Из прошлого подъёма с новым документом сервера. */
        PREVIOUS_LIFT_NEW_SERVER_DOCUMENT,

        /** Из заготовки тюнинга. */
        TUNE_WORK,
    }

    /** Семейство подъёма; определяет источник снимка. */
    enum class LiftKind(val source: SnapshotSource) {
        /** Новые подъёмы. */
        NEW(SnapshotSource.SETTINGS),

        /** Recovery — повтор прошлого подъёма. */
        RECOVERY(SnapshotSource.PREVIOUS_LIFT),

        /** Переход на следующий сервер. */
        FAILOVER(SnapshotSource.PREVIOUS_LIFT_NEW_SERVER_DOCUMENT),

        /** Тюнинг. */
        TUNE_WORK(SnapshotSource.TUNE_WORK),
    }

    /** Перечень путей подъёма с их семейством. */
    enum class LiftEntry(val kind: LiftKind) {
        /** Кнопка главного экрана. */
        USER_CONNECT_MAIN_SCREEN(LiftKind.NEW),

        /** Тап по тайлу. */
        USER_CONNECT_TILE(LiftKind.NEW),

        /** Виджет. */
        USER_CONNECT_WIDGET(LiftKind.NEW),

        /** Переключение пользователем. */
        USER_SWITCH(LiftKind.NEW),

        /** Автоподъём при загрузке. */
        BOOT_AUTOSTART(LiftKind.NEW),

        /** Автоподъём при старте приложения. */
        APP_AUTOSTART(LiftKind.NEW),

        /** Подъём по сетевому правилу. */
        NETWORK_RULE(LiftKind.NEW),

        /** Старт сервиса системой без Intent'а. */
        SYSTEM_START_WITHOUT_INTENT(LiftKind.NEW),

        /**
         * This entry and SAFETY_NET, LIFT_REPLAY and WATCHDOG_COLD_REVIVE carry no docs. Through
         * LiftKind.RECOVERY they all take SnapshotSource.PREVIOUS_LIFT.
         */
        RECOVERY_LADDER(LiftKind.RECOVERY),

        SAFETY_NET(LiftKind.RECOVERY),

        /** Переподключение при смене сети. */
        NETWORK_CHANGE_RECONNECT(LiftKind.RECOVERY),

        /** Смахивание из недавних. */
        TASK_REMOVED(LiftKind.RECOVERY),

        LIFT_REPLAY(LiftKind.RECOVERY),

        /** Старт сервиса системой с живым Intent'ом. */
        SYSTEM_START_WITH_LIVE_INTENT(LiftKind.RECOVERY),

        WATCHDOG_COLD_REVIVE(LiftKind.RECOVERY),

        /** Переход на следующий сервер. */
        FAILOVER(LiftKind.FAILOVER),

        /**
         * Through LiftKind.TUNE_WORK, the snapshot source is SnapshotSource.TUNE_WORK.
         */
        TUNE_WORK_LIFT(LiftKind.TUNE_WORK),

        /** Передача tune-сессии под наблюдение. */
        TUNE_HANDOVER_TO_SUPERVISION(LiftKind.TUNE_WORK),
    }
}

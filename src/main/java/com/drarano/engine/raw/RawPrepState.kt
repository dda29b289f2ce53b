package com.drarano.engine.raw

/**
 * Состояние подготовки сырого документа как **узел**, а не скалярный признак.
 * [RawDocumentShape] описывает форму документа; этот тип — **решение** по ней, включая случай,
 * когда ядро отказывается принимать документ ([KernelJudges]).
 */
sealed interface RawPrepState {

    /**
     * Таблица применена: документ укладывается в топологию лестницы.
     */
    data object Applied : RawPrepState

    /**
     * Таблица не применена; [reasons] — непустой набор причин.
     */
    data class NotApplied(val reasons: Set<Reason>) : RawPrepState {
        init {
            // An empty set throws IllegalArgumentException.
            require(reasons.isNotEmpty()) { "состояние П-7 без причины" }
        }
    }

    /**
     * Мир, к которому таблица вообще неприменима (ядро отказывается принимать).
     *
     * @property mode значение режима из [RawDocumentShape.modeValue], если оно есть.
     */
    data class KernelJudges(val mode: String?) : RawPrepState

    /** Причина [NotApplied]. */
    enum class Reason {
        /** Нет блока правил. */
        NO_RULE_BLOCK,

        /** Название туннеля не найдено. */
        NO_TUNNEL_NAME,

        /** Режим обходит таблицу. */
        MODE_BYPASSES_TABLE,
    }

    companion object {
        /** Значение узла: подготовка НЕ применена. */
        private const val WIRE_NOT_APPLIED = "not_applied"

        /** Проекция состояния в скалярное строковое поле. */
        fun wire(state: RawPrepState): String = when (state) {
            // Reasons and mode are dropped here, so the string alone cannot rebuild the state.
            Applied -> "applied"
            is NotApplied -> WIRE_NOT_APPLIED
            is KernelJudges -> "kernel_judges"
        }

        /**
         * Проверяет, что строковое значение узла означает [NotApplied]
         * (без построения состояния).
         */
        fun isNotAppliedWire(wire: String?): Boolean = wire == WIRE_NOT_APPLIED

        /**
         * Выносит узел из формы документа [RawDocumentShape].
         */
        fun of(shape: RawDocumentShape): RawPrepState {
            // Checked before any reason, so a rejecting mode wins even when the rule block and
            // tunnel name are also missing; no reasons are gathered then.
            if (shape.routingMode == RawDocumentShape.RoutingMode.KERNEL_REJECTS) {
                return KernelJudges(shape.modeValue)
            }
            // Checks are independent, so several reasons can hold at once.
            val reasons = mutableSetOf<Reason>()
            if (!shape.hasRuleBlock) reasons.add(Reason.NO_RULE_BLOCK)
            if (!shape.tunnelNameFound) reasons.add(Reason.NO_TUNNEL_NAME)
            if (shape.routingMode == RawDocumentShape.RoutingMode.BYPASSES_TABLE) {
                reasons.add(Reason.MODE_BYPASSES_TABLE)
            }
            // Applied only when no check fired; this also keeps the non-empty rule of NotApplied,
            // which would otherwise throw.
            return if (reasons.isEmpty()) Applied else NotApplied(reasons)
        }

    }
}

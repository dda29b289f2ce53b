package com.drarano.dnsresolve

/**
 * Трейс проверки резолва: шаги, индекс победившего шага, признак обрезанной записи,
 * вердикт, затраченное время и дедлайн.
 *
 * Частичный трейс помечен [truncated].
 */
data class ResolveCheckTrace(
    val attempts: List<CheckAttempt>,
    val winnerIndex: Int?,
    val truncated: Boolean,
    val verdict: CheckVerdict,
    val elapsedMs: Long,
    val deadlineMs: Long,
) {
    /** Победивший шаг по [winnerIndex]; null, если индекса нет или он вне списка. */
    val winner: CheckAttempt? get() = winnerIndex?.let { attempts.getOrNull(it) }
}

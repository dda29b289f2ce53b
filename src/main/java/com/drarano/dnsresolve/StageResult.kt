package com.drarano.dnsresolve

/**
 * Результат одного этапа. [resolved] — разрешённые домены этапа;
 * [unresolved] — домены этапа, которые разрешить не удалось.
 */
data class StageResult(
    val resolved: Map<String, ResolvedName>,
    val unresolved: List<String>,
    val started: List<StartedName>,
    val peakConcurrentNames: Int,
    val ceilingReached: Boolean,
    val elapsedMs: Long,
    /** Исходы этапа по доменам; по умолчанию пустая карта. */
    val outcomes: Map<String, NameOutcome> = emptyMap(),
)

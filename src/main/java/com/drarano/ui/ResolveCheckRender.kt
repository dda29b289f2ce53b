/*
 * Turns resolve-check results into Russian display text. attemptLine joins one attempt's fields
 * with " · " and uses familyLabel and outcomeLabel for two of them. verdictLine picks one sentence
 * per verdict from the trace's timings. Each `when` covers its enum with no else branch, so adding
 * a constant stops compilation until a label is added.
 */
package com.drarano.ui

import com.drarano.dnsresolve.AddressFamily
import com.drarano.dnsresolve.CheckAttempt
import com.drarano.dnsresolve.CheckOutcome
import com.drarano.dnsresolve.CheckVerdict
import com.drarano.dnsresolve.ResolveCheckTrace

/**
 * Text rendering of a resolve-check trace.
 */
object ResolveCheckRender {
    const val IN_PROGRESS_LINE = "Проверяем…"
    const val TRUNCATED_LINE = "⚠ трасса усечена: бюджет кончился раньше, до остальных попыток не дошли"
    const val WINNER_LINE = "★ победитель"

    /**
     * A null durationMs shows "не завершена", the same text as the UNFINISHED outcome. For
     * example: "id · provider · IPv4 · таймаут · 1500 мс".
     */
    fun attemptLine(attempt: CheckAttempt): String =
        "${attempt.layer.id} · ${attempt.providerId} · ${familyLabel(attempt.family)} · " +
            "${outcomeLabel(attempt.outcome)} · ${attempt.durationMs?.let { "$it мс" } ?: "не завершена"}"

    /**
     * Only RESOLVED and DEADLINE show deadlineMs. DISABLED and INVALID_DRAFT show no timing at
     * all.
     */
    fun verdictLine(trace: ResolveCheckTrace): String = when (trace.verdict) {
        CheckVerdict.RESOLVED ->
            "Адрес получен за ${trace.elapsedMs} мс (страховочный предел ${trace.deadlineMs} мс)"
        CheckVerdict.EXHAUSTED ->
            "Цепочка исчерпана: ни один провайдер не дал адреса (${trace.elapsedMs} мс)"
        CheckVerdict.BUDGET_EXPIRED ->
            "Бюджет имени исчерпан раньше, чем цепочка (${trace.elapsedMs} мс)"
        CheckVerdict.DEADLINE ->
            "Сработал страховочный предел ${trace.deadlineMs} мс: цепочка не уложилась в свой бюджет"
        CheckVerdict.DISABLED ->
            "Доверенный резолвер выключен — проверять нечего"
        CheckVerdict.INVALID_DRAFT ->
            "Настройки не проходят проверку — исправьте поля выше"
    }

    fun familyLabel(family: AddressFamily): String = when (family) {
        AddressFamily.V4 -> "IPv4"
        AddressFamily.V6 -> "IPv6"
    }

    fun outcomeLabel(outcome: CheckOutcome): String = when (outcome) {
        CheckOutcome.ANSWERED -> "ответ"
        CheckOutcome.NO_ADDRESSES -> "нет адресов"
        CheckOutcome.NO_NETWORK -> "нет сети"
        CheckOutcome.NETWORK -> "сетевой сбой"
        CheckOutcome.TIMEOUT -> "таймаут"
        CheckOutcome.PROTOCOL -> "ответ не принят"
        CheckOutcome.IDENTITY -> "чужой сертификат"
        CheckOutcome.CANCELLED -> "отменена"
        CheckOutcome.UNFINISHED -> "не завершена"
    }
}

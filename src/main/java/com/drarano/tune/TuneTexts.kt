/*
 * Holds the tune mode's user-facing Russian texts and builds its structured journal lines.
 * Progress lines and candidate descriptions are built from a TuneEffect.StartLift and its optional
 * TuneCandidate. message maps a verdict row to a per-connection TuneMessage, or to nothing. The
 * journal* functions turn tune events into a TuneJournalLine, which is an event name plus an
 * ordered list of key/value pairs.
 */
package com.drarano.tune

import com.drarano.db.ConfigEntry

/**
 * User-facing strings and structural journal lines of the tune mode.
 */
object TuneTexts {
    const val CHANGES_NEXT_TIME = "Сохранённые изменения применятся при следующем подключении."
    const val PROGRESS_STOCK = "Подключение…"
    const val V0A = "Соединение установлено на прежних параметрах."
    const val V0R = "Соединение на прежних параметрах подтвердилось, но VPN отключён системой."
    const val V1 = "Рабочие параметры маскировки подобраны и сохранены — соединение установлено."
    const val V1R = "Рабочие параметры маскировки подобраны и сохранены, но VPN отключён системой."
    const val V2 = "Соединение установлено, но параметры не сохранены."
    const val V2R = "Параметры не сохранены; VPN отключён системой."
    const val V4_CONFIG =
        "Подключиться не удалось: настройки подключения некорректны. Проверьте конфигурацию."
    const val V4_CONFLICT =
        "Подключиться не удалось: маскировка уже включена у другого подключения этого профиля."
    const val V5 =
        "Подбор остановлен из-за технической ошибки — не удалось применить или запустить параметры."
    const val V6 = "Подбор прерван: нет подключения к сети."
    const val V7 = "Подключиться не удалось. Перебраны все доступные параметры, ни один не сработал."

    fun progressAttempt(number: Int, m: Int) = "Подбор параметров… попытка $number из $m"
    fun progressTrying(candidate: TuneCandidate) = "Пробуем: ${describe(candidate)}"
    /**
     * A lift without a candidate gives the single stock line. A lift with one gives two lines; for
     * example, number 3 and m 12 give "попытка 3 из 12" followed by the "Пробуем: …" description.
     */
    fun progressFor(lift: TuneEffect.StartLift, m: Int): List<String> =
        lift.candidate?.let { listOf(progressAttempt(it.number, m), progressTrying(it)) }
            ?: listOf(PROGRESS_STOCK)

    /**
     * For a Grid candidate with browser "chrome", domain d and iPackets true, this gives "Chrome ·
     * d · I-пакеты". The last segment is left out when iPackets is false.
     */
    fun describe(candidate: TuneCandidate): String = when (val kind = candidate.kind) {
        is CandidateKind.Grid -> buildString {
            append(fingerprintName(kind.browser))
            append(" · ").append(kind.domain)
            if (kind.iPackets) append(" · I-пакеты")
        }
        CandidateKind.NoMasking -> "Без маскировки"
    }

    /**
     * Any browser other than these two throws IllegalStateException, so describe, progressTrying
     * and journalLift all throw for such a candidate.
     */
    private fun fingerprintName(browser: String): String = when (browser) {
        "chrome" -> "Chrome"
        "firefox" -> "Firefox"
        else -> error("fingerprint '$browser' is not an axis of the plan (Р-3)")
    }

    fun v4Dns(host: String) =
        "Подключиться не удалось: имя сервера $host не разрешилось. Проверьте адрес и DNS."

    /**
     * With m 12 and k 4, this reads "Из 12 наборов параметров реально проверено 4".
     */
    fun v8(m: Int, k: Int) =
        "Подключиться не удалось. Из $m наборов параметров реально проверено $k — " +
            "остальные прервались, не дойдя до проверки."

    /**
     * The when is an expression without else, so every TuneVerdictRow needs its own branch. V_0
     * and V_3 yield null, meaning no message is produced for those rows.
     */
    fun message(
        verdict: TuneEffect.Verdict,
        connectionName: String,
    ): TuneMessage? = when (verdict.row) {
        TuneVerdictRow.V_1 -> TuneMessage(
            connectionName,
            "Рабочие параметры маскировки подобраны и сохранены — " +
                "соединение установлено.",
        )
        TuneVerdictRow.V_1R -> TuneMessage(
            connectionName,
            "Рабочие параметры маскировки подобраны и сохранены, но VPN " +
                "отключён системой.",
        )
        TuneVerdictRow.V_2 -> TuneMessage(
            connectionName,
            "Соединение установлено, но параметры не сохранены.",
        )
        TuneVerdictRow.V_2R -> TuneMessage(
            connectionName,
            "Параметры не сохранены; VPN отключён системой.",
        )
        TuneVerdictRow.V_0 -> null
        TuneVerdictRow.V_3 -> null
        // The "applies next time" sentence is added only when the snapshot was edited and the
        // target was not deleted. If either condition fails, the shorter text is used.
        TuneVerdictRow.V_0R -> TuneMessage(
            connectionName,
            if (verdict.snapshotEdited && !verdict.targetDeleted)
                "Соединение на прежних параметрах подтвердилось, но VPN " +
                    "отключён системой. Сохранённые изменения применятся " +
                    "при следующем подключении."
            else
                "Соединение на прежних параметрах подтвердилось, но VPN " +
                    "отключён системой.",
        )
        // Unlike V_0R, this row does not look at snapshotEdited. The suffix is appended whenever
        // the target still exists.
        TuneVerdictRow.V_0A -> TuneMessage(
            connectionName,
            if (verdict.targetDeleted) "Соединение установлено на прежних параметрах."
            else "Соединение установлено на прежних параметрах. " +
                "Сохранённые изменения применятся при следующем " +
                "подключении.",
        )
        TuneVerdictRow.V_4 -> {
            // A V-4 verdict always carries the fail-fast cause that produced it.
            val text = when (val cause = checkNotNull(verdict.failFast) { "V-4 without a fail-fast cause" }) {
                FailFastCause.ConfigInvalid ->
                    "Подключиться не удалось: настройки подключения некорректны. " +
                        "Проверьте конфигурацию."
                FailFastCause.MaskingConflict ->
                    "Подключиться не удалось: маскировка уже включена у другого " +
                        "подключения этого профиля."
                is FailFastCause.Dns -> v4Dns(cause.host)
            }
            TuneMessage(connectionName, text)
        }
        // Both rows share the technical-error text.
        TuneVerdictRow.V_5, TuneVerdictRow.V_9 -> TuneMessage(
            connectionName,
            "Подбор остановлен из-за технической ошибки — не удалось применить " +
                "или запустить параметры.",
        )
        TuneVerdictRow.V_6 -> TuneMessage(
            connectionName,
            "Подбор прерван: нет подключения к сети.",
        )
        TuneVerdictRow.V_7 -> TuneMessage(
            connectionName,
            "Подключиться не удалось. Перебраны все доступные параметры, " +
                "ни один не сработал.",
        )
        TuneVerdictRow.V_8 -> TuneMessage(connectionName, v8(verdict.m, verdict.k))
    }

    // ── Structural journal lines — structure + plain fact bindings.

    fun journalStart(
        snapshot: ConfigEntry,
        m: Int,
    ): TuneJournalLine = TuneJournalLine(
        "tune.start",
        listOf("entry_id" to snapshot.id, "m" to m),
    )

    /**
     * Builds a per-attempt line. Its event name depends only on whether the outcome is
     * COVER_NOT_BUILT.
     */
    fun journalLift(
        lift: TuneEffect.StartLift,
        outcome: TuneOutcomeClass,
        durationMs: Long,
    ): TuneJournalLine {
        val event = if (outcome == TuneOutcomeClass.COVER_NOT_BUILT)
            "tune.cover_not_built" else "tune.lift"
        return TuneJournalLine(
            event,
            buildList {
                // A stock lift has no candidate, so it is logged as n 0 with stage "stock". A plan
                // lift logs the candidate's own number with stage "plan".
                add("n" to (lift.candidate?.number ?: 0))
                add("stage" to (if (lift.candidate == null) "stock" else "plan"))
                // The candidate key is present only for plan lifts. As a result, stock lines have
                // one pair fewer.
                lift.candidate?.let { add("candidate" to describe(it)) }
                add("retry" to lift.retry)
                // The enum name is lowercased, so COVER_NOT_BUILT becomes "cover_not_built".
                add("outcome" to outcome.name.lowercase())
                add("ms" to durationMs)
            },
        )
    }

    /**
     * This uses the same rule as journalLift: a stock lift commits as n 0.
     */
    fun journalCommit(lift: TuneEffect.StartLift): TuneJournalLine =
        TuneJournalLine("tune.commit", listOf("n" to (lift.candidate?.number ?: 0)))

    /**
     * The winner pair is always present, and its value is null when the verdict has no winner.
     */
    fun journalVerdict(verdict: TuneEffect.Verdict): TuneJournalLine =
        TuneJournalLine(
            "tune.verdict",
            listOf(
                "verdict" to verdict.row.name,
                "k" to verdict.k,
                "m" to verdict.m,
                "winner" to (verdict.winner?.number),
            ),
        )

    /**
     * Records only whether the write happened.
     */
    fun journalWrite(written: Boolean): TuneJournalLine =
        TuneJournalLine("tune.write", listOf("written" to written))
}

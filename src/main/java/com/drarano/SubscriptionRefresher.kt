package com.drarano

import android.content.Context
import androidx.room.withTransaction
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.ManualOrderLog
import com.drarano.dnsresolve.AppFetch
import com.drarano.dto.ProfileItem
import com.drarano.parsing.CorrelationKey
import com.drarano.parsing.XrayLinkParser
import com.drarano.widget.ShimmerWidgetProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Обновление подписки из `content`, с merge-обновлением дочерних узлов.
 *
 * Новый набор сопоставляется с существующими детьми по каноническому ключу
 * ([XrayLinkParser.canonicalize]):
 *  - ребёнок на месте → обновляются его имя, `rawContent` и позиция;
 *  - новый сервер → появляется новый ребёнок в позиции из нового набора;
 *  - пропавший из ответа узел, который держит keep-сигнал [XrayLinkParser], НЕ удаляется;
 *  - удалённый узел работающего `TunVpnService` после коммита переводится в orphan-хвост
 *    ([TunVpnService.markOrphan]);
 *  - пустой/«заглушечный» ответ сервера НЕ трогает дочерние — выставляется сигнал
 *    [Result.emptyResponse].
 *
 * Per-group набор [inFlightGroups] исключает двойной параллельный refresh ([Result.skipped]).
 * Все мутации БД идут в одной `withTransaction`-границе.
 */
object SubscriptionRefresher {

    /**
     * Группы, которые сейчас обновляются; повторный вызов для них возвращает [Result.skipped]
     * без работы.
     */
    private val inFlightGroups: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /** Итог попытки обновления. */
    data class Result(
        val success: Boolean,
        val errorMessage: String? = null,
        /** Ответ пустой или заглушечный; дочерние узлы и БД не тронуты. */
        val emptyResponse: Boolean = false,
        /** Обновление пропущено — группа уже обновляется. */
        val skipped: Boolean = false,
        /** Id дочерних узлов, удалённых из БД. */
        val deletedChildIds: List<Long> = emptyList(),
        /** Узел работающего туннеля удалён из подписки и переведён в orphan-хвост. */
        val orphanedActive: Boolean = false,
    ) {
        companion object {
            fun merged(deletedChildIds: List<Long>, orphanedActive: Boolean): Result =
                Result(success = true, deletedChildIds = deletedChildIds, orphanedActive = orphanedActive)

            fun empty(message: String): Result = Result(success = false, errorMessage = message, emptyResponse = true)

            fun skipped(): Result = Result(success = false, skipped = true)

            fun error(message: String): Result = Result(success = false, errorMessage = message)
        }
    }

    suspend fun refresh(
        ctx: Context,
        db: AppDatabase,
        group: ConfigEntry,
        fetch: AppFetch = AppFetch.forApp(ctx),
    ): Result {
        // The type check comes before the group is claimed, so a non-subscription never enters
        // inFlightGroups.
        if (group.type != ConfigType.SUBSCRIPTION) return Result.error("Не подписка")
        // Второй параллельный refresh той же группы пропускается, а не идёт вторым проходом.
        if (!inFlightGroups.add(group.id)) return Result.skipped()
        // The finally frees the group on success, error and cancellation alike, so a failed
        // refresh never blocks later ones.
        try {
        return refreshLocked(ctx, db, group, fetch)
        } finally {
            inFlightGroups.remove(group.id)
        }
    }

    private suspend fun refreshLocked(
        ctx: Context,
        db: AppDatabase,
        group: ConfigEntry,
        fetch: AppFetch,
    ): Result {
        /** Целевая позиция + уже распарсенный профиль нового набора (чтобы не парсить дважды). */
        data class Slot(val position: Int, val profile: ProfileItem)

        val deviceHeaders = XrayLinkParser.DeviceHeaders.from(ctx)
        // The content is trimmed before the scheme check and the https prefix test.
        val content = group.rawContent.trim()
        SubscriptionSchemeGate.refusalOrNull(content)?.let { reason ->
            // Отказ схемы записывается как проблема подписки и очищается после
            // успешного получения ответа.
            SubscriptionProblems.record(ctx, group.id, reason)
            /**
             * Only a scheme refusal is recorded as a subscription problem. Fetch errors below
             * return without recording one.
             */
            return Result.error(reason)
        }

        val sub = try {
            withContext(Dispatchers.IO) {
                // The prefix test is case-sensitive, so any other spelling is parsed locally as a
                // link list.
                if (content.startsWith("https://")) {
                    XrayLinkParser.fetchSubscription(content, group.engine, deviceHeaders, fetch)
                } else {
                    // Не https — содержимое разбирается локально как список ссылок.
                    XrayLinkParser.SubscriptionFetchResult(
                        XrayLinkParser.parseMultiLine(content),
                        null
                    )
                }
            }
        } catch (e: Exception) {
            // This also catches cancellation during the fetch and turns it into an error result.
            return Result.error("Ошибка обновления: ${e.message}")
        }
        // Получение и проверка схемы пройдены — ответ принят (пусть и заглушечный/пустой).
        SubscriptionProblems.clear(ctx, group.id)

        val parsedReal = sub.parsedReal
        val keepSignals = sub.keepSignals
        val expiresAtSec = sub.expiresAtSec
        // An empty result returns before the transaction, so lastUpdated and expiresAt are left
        // unchanged too.
        if (parsedReal.isEmpty()) {
            // Пустой/заглушечный ответ НЕ удаляет сохранённых детей.
            val reason = sub.placeholderReason
            val placeholder = keepSignals.any { it.kind == XrayLinkParser.KeepKind.PLACEHOLDER }
            // The server's reason wins over the placeholder signal, and that wins over
            // unrecognised entries.
            val msg = when {
                !reason.isNullOrBlank() -> "Сервер ответил: $reason"
                placeholder -> "Подписка приостановлена сервером"
                keepSignals.isNotEmpty() -> "Клиент не распознал записи подписки"
                else -> "Подписка не вернула серверов"
            }
            // Активный туннель НЕ трогаем, БД не пишем.
            return Result.empty(msg)
        }

        // Канонический ключ нового набора → целевая позиция и профиль.
        val newByCanon = LinkedHashMap<String, Slot>(parsedReal.size)
        // For duplicate canonical keys, the later index replaces the slot value. The key keeps its
        // first insertion order, so positions can have gaps.
        parsedReal.forEachIndexed { index, profile ->
            newByCanon.put(XrayLinkParser.canonicalize(profile.rawUri), Slot(index, profile))
        }
        // endpoint-ключи keep-сигналов — дочерний узел, совпадающий по endpoint с
        // keep-сигналом, НЕ удаляется.
        val keepEndpoints = keepSignals.mapNotNull { CorrelationKey.endpoint(it.raw) }.toHashSet()
        val deletedIds = ArrayList<Long>()
        // Внутри `withTransaction` — только запись в БД; orphan-хвост и обновление виджета
        // выполняются после коммита. Id удалённых детей собираются в `deletedIds`.
        val deletedRunningEntry = try {
            db.withTransaction {
                val dao = db.configDao()
                val existing = dao.getChildren(group.id)
                var runningDeleted: ConfigEntry? = null

                // Разбор существующих детей: обновить на месте или удалить.
                for (child in existing) {
                    // Two existing children with the same canonical key both match one slot and
                    // both receive the same name, content and position.
                    val slot = newByCanon[XrayLinkParser.canonicalize(child.rawContent)]
                    if (slot != null) {
                        val updated = writeSetUpdate(child, slot.profile, slot.position)
                        // An unchanged row is not written.
                        if (updated != child) dao.update(updated)
                        continue
                    }
                    // Не нашли в новом наборе. Keep-сигнал «держит» узел, если:
                    //  - endpoint узла == endpoint keep-сигнала;
                    //  - «сырая» строка совпадает с сигналом ПОСЛЕ нормализации.
                    if (heldByKeepSignal(child.rawContent, keepEndpoints, keepSignals)) continue
                    // Only the child whose id equals runningEntryId is remembered for the orphan
                    // step.
                    if (child.id == TunVpnService.runningEntryId) runningDeleted = child
                    dao.delete(child)
                    // Ids are collected inside the transaction but returned only after a
                    // successful commit.
                    deletedIds.add(child.id)
                }

                // Вставка новых серверов в позиции из нового набора.
                val keptCanons = existing.mapTo(HashSet(existing.size)) {
                    XrayLinkParser.canonicalize(it.rawContent)
                }
                for ((canon, slot) in newByCanon) {
                    // A canon already held by an existing child was updated in place above and
                    // must not be inserted twice. Deleted children never match here, since their
                    // canon is not in newByCanon.
                    if (canon in keptCanons) continue
                    dao.insert(
                        ConfigEntry(
                            name = displayName(slot.profile),
                            type = ConfigType.SINGLE_URL,
                            engine = group.engine,
                            rawContent = slot.profile.rawUri,
                            parentId = group.id,
                            sortIndex = slot.position,
                        )
                    )
                }

                // Изменение ручного порядка корня фиксируется строкой в ManualOrderLog.
                val current = dao.getById(group.id)
                // The update below starts from the stored row, so a manualOrder that changed
                // during the fetch is kept; the difference is logged.
                if (current != null && current.manualOrder != group.manualOrder) {
                    ManualOrderLog.rollback("root", "subscription_refresh")
                }
                // With no expiry in the response, the previous expiresAt is kept.
                val base = current ?: group
                dao.update(
                    base.copy(
                        lastUpdated = System.currentTimeMillis(),
                        expiresAt = expiresAtSec ?: base.expiresAt,
                    )
                )
                runningDeleted
            }
        } catch (_: CancellationException) {
            // Отмена не пробрасывается, а возвращается как ошибка обновления.
            return Result.error("Обновление отменено")
        } catch (e: Exception) {
            return Result.error("Ошибка обновления: ${e.message}")
        }

        // Удалённый узел работающего туннеля переводится в orphan-хвост после коммита.
        val orphaned = deletedRunningEntry?.let { orphanTailAfterCommit(it) } ?: false

        // Обновление виджетов — после коммита.
        ShimmerWidgetProvider.refreshAll(ctx)

        return Result.merged(deletedIds, orphaned)
    }

    /**
     * orphan-хвост (`TunVpnService.markOrphan`) ВНЕ транзакции [refreshLocked]; выполняется
     * под [NonCancellable], чтобы отмена вызывающего не прервала его.
     */
    internal suspend fun orphanTailAfterCommit(deleted: ConfigEntry): Boolean =
        withContext(NonCancellable) {
            // Under NonCancellable the mark completes even when the caller is cancelled after the
            // commit.
            TunVpnService.markOrphan(deleted)
        }

    /**
     * Имя дочернего узла из remarks, при пустых remarks — `host:port`.
     */
    private fun displayName(profile: ProfileItem): String = profile.remarks.ifBlank {
        "${profile.server ?: ""}:${profile.serverPort ?: ""}"
    }

    /**
     * Pure-логика «записи merge-обновления» (без БД). Применяет к существующей строке
     * дочернего узла новый `profile` + `position`: пишет `name` (через [displayName]),
     * `rawContent` (из [ProfileItem.rawUri]) и `position`. Возвращает новый [ConfigEntry]
     * через `copy(...)`; остальные поля остаются прежними. Если ничего не поменялось —
     * возвращает экземпляр, эквивалентный `child`.
     */
    private fun writeSetUpdate(child: ConfigEntry, profile: ProfileItem, position: Int): ConfigEntry =
        child.copy(
            name = displayName(profile),
            rawContent = profile.rawUri,
            sortIndex = position,
        )

    /**
     * Совпадает ли существующий узел хотя бы с одним из keep-сигналов.
     *
     * Правило совпадения двухэтапное:
     *  1. **endpoint-сопоставление** — endpoint узла есть в наборе endpoint-ключей
     *     keep-сигналов.
     *  2. **нормализованное совпадение «сырых» строк** — сравнение через
     *     [CorrelationKey.sameNormalizedForm].
     */
    private fun heldByKeepSignal(
        rawContent: String,
        keepEndpoints: Set<CorrelationKey.Endpoint>,
        keepSignals: List<XrayLinkParser.KeepSignal>,
    ): Boolean {
        val endpoint = CorrelationKey.endpoint(rawContent)
        // A null endpoint skips straight to the normalized comparison.
        if (endpoint != null && endpoint in keepEndpoints) return true
        return keepSignals.any { CorrelationKey.sameNormalizedForm(rawContent, it.raw) }
    }

}

/**
 * Maps a refresh [Result] to the renderer's [RefreshButtonDecision],
 * so every UI call site resets its refresh button the same way.
 */
fun SubscriptionRefresher.Result.toButtonDecision(): RefreshButtonDecision = when {
    // Order matters: success wins over skipped, and skipped wins over emptyResponse, when more
    // than one flag is set on the same Result.
    success -> RefreshButtonDecision.Merged
    skipped -> RefreshButtonDecision.LeaveInFlight
    // Server reachable but carried no supported entries — surface the
    // reason; falls back to an empty message when the refresher didn't
    // set one.
    emptyResponse -> RefreshButtonDecision.ShowMessage(
        errorMessage ?: "",
    )
    else -> RefreshButtonDecision.ShowMessage(errorMessage ?: "")
}

/**
 * Whether the [SubscriptionRefreshWorker] should ask WorkManager to
 * retry this run. Empty responses, skipped refreshes and successful
 * merges are terminal for this cycle; everything else is retried.
 */
fun SubscriptionRefresher.Result.shouldRetry(): Boolean =
    !success && !emptyResponse && !skipped

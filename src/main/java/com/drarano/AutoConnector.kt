package com.drarano

import android.content.Context

import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigListing
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.db.SettingsStore
import com.drarano.dto.EConfigType
import com.drarano.dto.ProfileItem
import com.drarano.engine.EngineDetector
import com.drarano.engine.LiftAssembly
import com.drarano.engine.LiftLaunch
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.LiftSnapshotChoice
import com.drarano.engine.LiveLift
import com.drarano.engine.ShareSuppression
import com.drarano.engine.SnapshotBuild
import com.drarano.engine.SnapshotRefused
import com.drarano.parsing.XrayLinkParser

import kotlinx.coroutines.flow.first

/**
 * Поднимает сохранённую запись: выбирает снимок, собирает конфиг и отправляет запуск.
 */
object AutoConnector {

    /** Исход подъёма записи. */
    sealed class Result {
        data object Started : Result()

        /** Требуется системное согласие на VPN (см. [VpnConsent]). */
        data object NeedsConsent : Result()

        /** Автоматизация уступила подъём (см. [AutomationGate]). */
        data object Yielded : Result()

        /** Старт не состоялся; [reason] — человекочитаемая причина. */
        data class Failure(val reason: String) : Result()
    }

    /** Маршрут, по которому определяется источник снимка для подъёма. */
    sealed interface SnapshotRoute {
        data object AsNewAfterLoss : SnapshotRoute
        data class Entry(val entry: LiftSnapshotChoice.LiftEntry) : SnapshotRoute
        data class Failover(val current: LiftSnapshot?, val suppression: ShareSuppression?) : SnapshotRoute
    }

    /** Выбранный снимок с запретом отпечатков либо отказ с текстом причины. */
    sealed interface SnapshotChoice {
        data class Chosen(val snapshot: LiftSnapshot, val suppression: ShareSuppression?) : SnapshotChoice
        data class Refused(val text: String) : SnapshotChoice
    }

    /**
     * С каким снимком и каким запретом отпечатков подниматься: из маршрута, из сохранённого живого подъёма
     * или из настроек.
     */
    internal fun chooseSnapshot(ctx: Context, route: SnapshotRoute, entryId: Long): SnapshotChoice {
        val source = when (route) {
            is SnapshotRoute.Entry -> route.entry.kind.source
            is SnapshotRoute.Failover -> LiftSnapshotChoice.SnapshotSource.PREVIOUS_LIFT_NEW_SERVER_DOCUMENT
            // After a loss, the new lift ignores any saved state and builds its snapshot from
            // settings only.
            SnapshotRoute.AsNewAfterLoss -> LiftSnapshotChoice.SnapshotSource.SETTINGS
        }
        return when (source) {
            LiftSnapshotChoice.SnapshotSource.SETTINGS -> fromSettings(ctx)
            LiftSnapshotChoice.SnapshotSource.PREVIOUS_LIFT,
            LiftSnapshotChoice.SnapshotSource.PREVIOUS_LIFT_NEW_SERVER_DOCUMENT -> {
                // A Failover route that carries a current snapshot wins over the saved live lift.
                // An Entry route with a PREVIOUS_LIFT source always falls through to
                // LiveLift.load.
                val failover = route as? SnapshotRoute.Failover
                if (failover != null && failover.current != null) {
                    return SnapshotChoice.Chosen(failover.current, failover.suppression)
                }
                val state = LiveLift.load(ctx)
                val saved = state.snapshot
                if (saved != null) return SnapshotChoice.Chosen(saved, state.suppression)
                // Сохранённого снимка нет: решение о подъёме без него принимает LiftSnapshotChoice.
                val absent = LiftSnapshotChoice.whenAbsent(LiftSnapshotChoice.Absence.NO_SAVED_COPY_WITH_LIVE_INTENT, entryId)
                DiagLog.init(ctx.applicationContext)
                DiagLog.warn(absent.event, *absent.fields.toTypedArray(), "route" to route.toString())
                when (absent) {
                    is LiftSnapshotChoice.AbsentDecision.LiftAsNew -> fromSettings(ctx)
                    is LiftSnapshotChoice.AbsentDecision.Refuse ->
                        SnapshotChoice.Refused("Снимок прежнего подключения потерян, а запись не определена")
                }
            }
            // This throws IllegalStateException. Callers must never route TUNE_WORK here; it is
            // not turned into a Failure result.
            LiftSnapshotChoice.SnapshotSource.TUNE_WORK ->
                error("подъём работы «Пробить» через AutoConnector не идёт: route=$route")
        }
    }

    private fun fromSettings(ctx: Context): SnapshotChoice = when (val build = LiftSnapshot.fromSettings(ctx)) {
        is SnapshotBuild.Built -> SnapshotChoice.Chosen(build.snapshot, suppression = null)
        is SnapshotRefused -> SnapshotChoice.Refused(build.message)
    }

    /**
     * Глобальная настройка «Небезопасное TLS» применяется поверх разобранной записи.
     */
    internal fun applyGlobalInsecureTls(parsed: ProfileItem, globalInsecure: Boolean): ProfileItem =
        if (globalInsecure && parsed.insecure != true) parsed.copy(insecure = true) else parsed

    /** Запись для подъёма без выбора: последняя подключённая среди доступных, иначе первая доступная. */
    internal fun chooseForHeuristicLift(ctx: Context, entries: List<ConfigEntry>): ConfigEntry? =
        chooseForHeuristicLift(ctx, entries, SettingsStore.lastConnectedEntryId(ctx))

    internal fun chooseForHeuristicLift(ctx: Context, entries: List<ConfigEntry>, preferredId: Long): ConfigEntry? {
        // Only connectable entries are considered. A preferredId that is missing or not
        // connectable is ignored, and an empty result gives null.
        val connectable = ConfigListing.connectable(ctx, entries).map { it.entry }
        return connectable.firstOrNull { it.id == preferredId } ?: connectable.firstOrNull()
    }

    /** Подъём без выбора записи; выбранная запись фиксируется как «последний подключённый». */
    suspend fun start(
        ctx: Context,
        route: SnapshotRoute,
        gate: AutomationGate? = null,
    ): Result {
        // This takes the first emission of the flow, the current list, and does not keep observing
        // it.
        val all = AppDatabase.get(ctx).configDao().getAllFlow().first()
        val chosen = chooseForHeuristicLift(ctx, all) ?: return Result.Failure("Нет сохранённых серверов")
        val parentId = chosen.parentId
        // If the parent id points to a missing row, the chosen entry itself supplies the engine
        // hint.
        val groupEntry = if (parentId != null) (all.firstOrNull { it.id == parentId } ?: chosen) else chosen
        return launchEntry(ctx, chosen, groupEntry, true, gate, route)
    }

    /** Общий исход подъёма выбранной записи; при [recordAsLast] фиксирует её как «последний подключённый». */
    private suspend fun launchEntry(
        ctx: Context,
        chosen: ConfigEntry,
        groupEntry: ConfigEntry,
        recordAsLast: Boolean,
        gate: AutomationGate? = null,
        route: SnapshotRoute
    ): Result {
        val parsed: com.drarano.dto.ProfileItem
        val engine: Engine
        when (chosen.type) {
            ConfigType.RAW_CONFIG -> {
                // Свой конфиг берём как есть: не парсим, ядро определяем по содержимому.
                parsed = com.drarano.dto.ProfileItem(configType = EConfigType.VLESS, rawUri = "__raw__${chosen.id}")
                // An explicit engine on a raw entry overrides content detection. Detection may
                // still yield AUTO, which the check below rejects.
                engine = if (chosen.engine != Engine.AUTO) chosen.engine
                    else com.drarano.engine.detectRawConfigEngine(chosen.rawContent)
            }
            else -> {
                // Определяем ядро по парсингу, но с указанием «группы-владельца» подписки [groupEntry].
                val parsedNullable = XrayLinkParser.parse(chosen.rawContent)
                    ?: return Result.Failure("Не удалось разобрать конфиг")
                // Глобальная настройка «Небезопасное TLS» накладывается на разобранную запись при каждом подъёме.
                parsed = applyGlobalInsecureTls(parsedNullable, SettingsStore.insecureTls(ctx))
                // The engine is resolved from the unmodified parse, so the global insecure-TLS
                // setting never affects engine choice.
                engine = EngineDetector.resolveEngine(parsedNullable, groupEntry.engine)
            }
        }
        if (engine == Engine.AUTO) {
            // Ядро должно быть разрешено до подъёма; AUTO здесь — внутренняя ошибка.
            return Result.Failure(
                "Внутренняя ошибка: ядро не разрешено (AUTO дошёл до подъёма записи ${chosen.id}). " +
                    "Политика AUTO задана EngineDetector.AUTO_PREFERENCE и здесь не применяется"
            )
        }

        // A refusal here returns before the consent check, the gate and recording the
        // last-connected id.
        val chosenSnapshot = chooseSnapshot(ctx, route, chosen.id)
        val snapshotChoice = when (chosenSnapshot) {
            is SnapshotChoice.Chosen -> chosenSnapshot
            is SnapshotChoice.Refused -> return Result.Failure(chosenSnapshot.text)
        }
        val snapshot = snapshotChoice.snapshot
        // Запрет отпечатков учитывается, только если режим снимка его поддерживает.
        val suppression = snapshotChoice.suppression?.takeIf { snapshot.mode.hasShare }

        // The consent check comes before the last-connected id is recorded, so a NeedsConsent
        // outcome leaves that id unchanged.
        if (VpnConsent.required(ctx, snapshot.mode)) return Result.NeedsConsent
        // Автоматизация может уступить подъём до записи «последнего подключённого».
        if (gate != null && !gate.mayLaunch("record_last")) return Result.Yielded
        // The id is stored before assembly and sending, so a later Failure or Yielded result still
        // leaves it recorded.
        if (recordAsLast) SettingsStore.setLastConnectedEntryId(ctx, chosen.id)

        val li = com.drarano.engine.LiftAssembly.Input(
            entryId = chosen.id,
            entryName = chosen.name,
            isAlive = chosen.isAlive,
            rawEntry = chosen.takeIf { it.type == ConfigType.RAW_CONFIG },
            profile = parsed,
            engine = engine,
            snapshot = snapshot,
            shareSuppressed = suppression != null,
        )
        val sources = com.drarano.engine.LiftAssembly.sourcesFor(ctx, chosen.id)
        when (val outcome = com.drarano.engine.LiftAssembly.assemble(li, sources)) {
            is com.drarano.engine.LiftAssembly.Outcome.Failure -> return Result.Failure(outcome.text)
            is com.drarano.engine.LiftAssembly.Outcome.Assembled -> {
                val intent = outcome.intent(ctx)
                // The suppression is written only after the intent is built by assembly, and only
                // if it survived the mode check.
                suppression?.writeTo(intent)
                if (gate != null) {
                    // Последняя возможность уступить — перед самой отправкой.
                    if (!gate.mayLaunch("send")) return Result.Yielded
                    // Помечаем подъём как инициированный автоматизацией.
                    intent.putExtra("automation_origin", true)
                }
                val launchError = LiftLaunch.send(
                    ctx, outcome.engineName, outcome.pathExtra,
                    outcome.document, outcome.variant, chosen.id, snapshot, intent,
                )
                // A null result from send means the launch went out; any text is returned as the
                // failure reason.
                if (launchError != null) return Result.Failure(launchError)
                return Result.Started
            }
        }
    }

    /**
     * Разрешение автоматизации на очередной шаг подъёма.
     */
    fun interface AutomationGate {
        /** Можно ли продолжать подъём; [step] — имя шага. */
        fun mayLaunch(step: String): Boolean
    }

    /**
     * Запуск по ИД записи. Подключение к подписке напрямую запрещается (нужен конкретный сервер); ядро для
     * записи подписки уточняется по группе-владельцу.
     */
    suspend fun startById(
        ctx: Context,
        entryId: Long,
        route: SnapshotRoute,
        recordAsLast: Boolean = false,
        gate: AutomationGate? = null,
    ): Result {
        val all = AppDatabase.get(ctx).configDao().getAllFlow().first()
        // recordAsLast defaults to false, so launching by id does not change the last-connected
        // entry unless the caller asks.
        val chosen = all.firstOrNull { it.id == entryId } ?: return Result.Failure("Запись не найдена")
        // Subscriptions are refused here. start() never picks them because it chooses only among
        // connectable entries.
        if (chosen.type == ConfigType.SUBSCRIPTION) return Result.Failure("Нельзя подключиться к подписке напрямую")
        val parentId = chosen.parentId
        // If the parent id points to a missing row, the chosen entry itself supplies the engine
        // hint.
        val groupEntry = if (parentId != null) (all.firstOrNull { it.id == parentId } ?: chosen) else chosen
        return launchEntry(ctx, chosen, groupEntry, recordAsLast, gate, route)
    }
}

/*
 * Starts the mihomo engine for one connection record, either as a user start (work is null) or as
 * a tune lift driven by a TuneLiftWork. After a mode gate it reads the prepared document, logs AWG
 * generation diagnostics and decides on masking: it resolves a carrier record, builds its masking
 * config and installs a socket protector. It then brings up or reuses a TUN interface, or releases
 * TUN anchors in no-TUN mode. Masking status registration and applyMasking run before the
 * handshake requirement and the core handoff, and WG implementation checks and masking-flag
 * cleanup run only after a successful handoff. The service fields awgStartDeclared,
 * awgStartCallIssued, appliedFailoverToOff and maskingStatusReceiver carry state out of the start,
 * and any exception inside the try goes to the lift-failure path or the engine-start error path.
 */
package com.drarano.engine

import android.os.ParcelFileDescriptor
import android.util.Log
import com.drarano.DiagLog
import com.drarano.IProtector
import com.drarano.MaskingProtectEgressDecision
import com.drarano.MaskingStartDecision
import com.drarano.MihomoConfig
import com.drarano.ProtectDecision
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.SettingsStore
import com.drarano.db.profile.GeoMerger
import com.drarano.dto.MaskingConfig
import com.drarano.masking.MaskingStatusHolder
import com.drarano.masking.MaskingStatusReceiver
import com.drarano.parsing.AwgConf
import com.drarano.parsing.AwgRecognition
import com.drarano.tune.TuneLiftWork
import java.io.File
import kotlinx.coroutines.runBlocking

private const val TAG = "MihomoEngineStart"

/**
 * Запуск mihomo-режима: подготовка TUN, masking, передача конфига ядру
 * и диагностика поколения AWG.
 */
internal fun TunVpnService.startMihomoMode(
    document: MihomoDocument,
    prepared: PreparedConfig,
    expected: PreparedConfig.Fingerprint?,
    entryId: Long = -1,
    wasAlive: Boolean = false,
    work: TuneLiftWork? = null,
    snapshot: LiftSnapshot,
    shareSuppressed: Boolean,
    replay: TunVpnService.LiftReplayArtifact? = null
) {
        beginEngineStart("mihomo", "Mihomo — запуск…")
        // Гейт режима — до любой записи на диск.
        if (work == null) {
            // A true result ends the start here; the return sits before the try block, so neither
            // error handler runs for a gated start.
            if (shareGateBeforeStart("mihomo", snapshot, shareSuppressed, replay)) return
        } else {
            // A tune lift uses its own gate, keyed on the work and the snapshot instead of the
            // share-suppression flag and replay artifact.
            if (shareGateWork(work, snapshot)) return
        }
        try {
            extractXrayAssets()
            val effectiveYaml = document.effectiveYaml
            val activeProfile = document.activeProfile
            val parallelPlan = document.parallelPlan
            val siteRules = document.siteRulesYaml
            // Geo-файлы для активного профиля — до старта ядра.
            GeoMerger.buildIfNeeded(this, activeProfile)
            // Заявленная реализация WG — из того же документа, что уходит в ядро.
            val statedDeclared = WgImplObservation.declaredIn(effectiveYaml)
            // awgStartCallIssued is reset here and set to true only after the masking step
            // succeeds, so a failure before that point leaves it false.
            this.awgStartDeclared = statedDeclared
            this.awgStartCallIssued = false
            // Снимок работы и запись подъёма обязаны относиться к одной записи.
            val workRecord = work?.owner
            // With the default entryId of -1, any work owner with a real id fails this check; the
            // IllegalArgumentException is caught below and delivered as a lift failure.
            if (workRecord != null && workRecord.id != entryId) {
                throw IllegalArgumentException(
                    "подъём работы: строка снимка ${workRecord.id} не совпадает " +
                        "с записью подъёма $entryId"
                )
            }
            // Поколение AWG профиля — только для диагностики; сбой чтения записи
            // означает «поколение неизвестно».
            val entryForDiag: AwgRecognition? =
                if (work != null) {
                    // For a tune lift, the raw content comes from the work owner, so the database
                    // is not read.
                    AwgConf.recognise(work.owner.rawContent)
                } else if (entryId >= 0) {
                    // A database error or a missing row gives null content through runCatching,
                    // and that null is still passed to AwgConf.recognise; diagnostics never abort
                    // the start.
                    runCatching {
                        runBlocking {
                            AppDatabase.get(this@startMihomoMode).configDao().getById(entryId)
                        }?.rawContent
                    }.getOrNull().let { AwgConf.recognise(it) }
                } else {
                    // A negative entryId, such as the default -1, means there is no record to
                    // recognise.
                    null
                }
            DiagLog.info(
                "awg.generation",
                "engine" to "mihomo",
                "entryId" to entryId,
                "entryGeneration" to (entryForDiag?.generation?.name ?: "-"),
                "generationDeclared" to statedDeclared.summary,
                "declaredImpl" to statedDeclared.rendered,
                "wgOutbounds" to if (statedDeclared.unreadable) "?" else statedDeclared.expected.size
            )
            // Each flag reported by V31FlagDiag gets its own diagnostic event here, and the same
            // list is passed to noteV31FlagsUnrecognised only after a successful start.
            entryForDiag?.let { recognition ->
                V31FlagDiag.flagsOwedAFact(recognition).forEach { flag ->
                    DiagLog.info(
                        "awg.v31_flag_unrecognised",
                        *V31FlagDiag.diagFields(flag, "mihomo", entryId)
                    )
                }
            }
            EndpointProbe.fire("mihomo", MihomoConfig.extractServerHost(effectiveYaml))
            val db = AppDatabase.get(this@startMihomoMode)
            // Рубильник masking → OFF действует только для пользовательского запуска.
            val maskingOff =
                if (work == null) {
                    // The masking failover switch applies only to a user start; a tune lift always
                    // goes through the carrier producer.
                    this@startMihomoMode.maskingFailoverToOff
                } else {
                    false
                }
            // The applied value is stored on the service in both cases, including false for a tune
            // lift.
            this@startMihomoMode.appliedFailoverToOff = maskingOff
            val outcome =
                if (maskingOff) {
                    DiagLog.info("masking.failover_off", "engine" to "mihomo")
                    // With failover to OFF, the producer is skipped entirely and the start
                    // proceeds as if no record were masked.
                    MaskingCarrierProducer.Outcome.NoMasking
                } else {
                    // Для подъёма работы masking строится по её владельцу,
                    // иначе — по записи из БД.
                    runBlocking {
                        // The producer runs synchronously, and any exception it throws ends the
                        // start through the catch below; for a user start the owner argument is
                        // null.
                        MaskingCarrierProducer.produceOrThrow(
                            db,
                            entryId,
                            siteRules,
                            parallelPlan,
                            work?.ownerForMasking
                        )
                    }
                }
            val decision = MaskingStartDecision.of(outcome)
            decision.diagEvent?.let { event ->
                DiagLog.info(
                    event,
                    *MaskingStartDecision.diagFields(decision, "mihomo")
                )
            }
            // A null carrier map means masking is not engaged: maskingConfigJson stays null and
            // the status, applyMasking and hard-fail protector checks treat the start as unmasked.
            val maskCarrierMap = decision.carrierMap

            var carrierMapJson = ""
            var maskingConfigJson: String? = null
            var maskingConfigVersion = ""
            if (maskCarrierMap != null) {
                carrierMapJson = MaskingCarrierProducer.toJson(maskCarrierMap)
                // Only the first key of the carrier map is used, parsed as a Long; a non-numeric
                // key gives null and leads to the throw below.
                val carrierId = maskCarrierMap.carrierMap.keys.firstOrNull()?.toLongOrNull()
                // Владелец работы берётся из работы, а не перечитывается из БД.
                val carrierEntry = carrierId?.let {
                    // When the carrier is the work owner, its masking view from the work is used;
                    // any other carrier id is read from the database.
                    if (work != null && it == work.owner.id) work.ownerForMasking
                    else runBlocking { db.configDao().getById(it) }
                }
                if (carrierId != null && carrierEntry != null) {
                    val maskingLevel = SettingsStore.logLevel(this)
                    val maskConfig = MaskingConfig.from(
                        carrierEntry,
                        SettingsStore.toMihomoLevel(maskingLevel)
                    )
                    maskingConfigJson = maskConfig.toJson()
                    // A carrier without a config version reference sends an empty version string
                    // to applyMasking.
                    maskingConfigVersion = carrierEntry.configVersionRef ?: ""
                    DiagLog.info(
                        "masking.carrier_map",
                        "engine" to "mihomo",
                        "maskedCount" to maskCarrierMap.maskingEnabledCount,
                        "carrierMapJson" to carrierMapJson
                    )
                } else {
                    // Both a missing carrier id and a missing carrier row end the start, so
                    // masking is never applied with half-built arguments.
                    throw RuntimeException("masking: не найдена запись подключения для маскировки (carrier=$carrierId)")
                }
            }
            capEngineLogs(filesDir)

            var tunFd: ParcelFileDescriptor?
            if (snapshot.mode.hasTun) {
                // The base spec has a /30 IPv4 address, a default IPv4 route, one DNS server, MTU
                // 1500 and non-blocking I/O, plus underlying networks, metering and split-tunnel
                // rules.
                val tunSpec =
                    newBuilder()
                        .setSession("shimmer-mihomo")
                        .addAddress("172.19.0.1", 30)
                        .addRoute("0.0.0.0", 0)
                        .addDnsServer("8.8.8.8")
                        .setMtu(1500)
                        .setBlocking(false)
                        .also {
                        applyUnderlyingAndMetered(it)
                        applySplitTunneling(it)
                    }
                if (MihomoConfig.hasIpv6(effectiveYaml)) {
                    // The IPv6 address is added only when the effective YAML reports IPv6, while
                    // the IPv6 default route below is added in every case.
                    tunSpec.addAddress("fdfe:dcba:9876::1", 126)
                }
                tunSpec.addRoute("::", 0)

                // Уже поднятый tun переиспользуется, иначе создаётся и закрепляется новый.
                tunFd = reusableEngineTun(tunSpec)
                if (tunFd == null) {
                    tunFd = establishTun(tunSpec)
                    anchorEngineTun(tunFd, tunSpec.spec())
                }
            } else {
                // Режим без TUN: якоря tun отпускаются, ядро стартует без tun.
                releaseTunAnchors()
                // A null descriptor is passed on to the core handoff, which starts the core
                // without a TUN.
                tunFd = null
            }

            val local = bindEngineService()
            // The answer is fixed from the snapshot mode before the stub is built, so every
            // protect callback from the core gets the same branch.
            val protectDecision = ProtectDecision.of(snapshot.mode)
            val protector =
                object : IProtector.Stub() {
                    override fun protect(fd: ParcelFileDescriptor): Boolean =
                        when (protectDecision) {
                            ProtectDecision.Answer.SUCCEED_WITHOUT_PROTECT -> {
                                // Без TUN защищать сокет не нужно: fd закрываем
                                // и отвечаем ядру успехом.
                                runCatching { fd.close() }
                                true
                            }
                            else ->
                                try {
                                    // use closes the descriptor after protect returns or throws,
                                    // and any exception is turned into a false answer for the
                                    // core.
                                    fd.use { this@startMihomoMode.protect(it.fd) }
                                } catch (ex: Exception) {
                                    Log.w(TAG, "protector.protect failed", ex)
                                    false
                                }
                        }
                }

            // masking: при активном masking WG не должен уходить в незащищённый
            // egress — без установленного протектора запуск прерывается.
            val maskingEngaged = (maskingConfigJson != null)
            // A setProtector failure is only logged here; whether it aborts depends on the next
            // check, e.g. masking engaged plus a thrown setProtector leads to
            // ProtectedEgressRefused carrying the original cause.
            val protectResult = runCatching { local.setProtector(protector) }
            protectResult.onFailure { Log.w(TAG, "setProtector failed", it) }
            if (MaskingProtectEgressDecision.mustFailHard(
                    maskingEngaged,
                    protectResult.isSuccess
                )
            ) {
                throw ProtectedEgressRefused(
                    "masking 4b: setProtector failed — WG must not use unprotected egress",
                    protectResult.exceptionOrNull()
                )
            }

            // Получатель статуса masking регистрируется до applyMasking.
            if (maskingConfigJson != null) {
                // The receiver is stored on the service before registration, so it is kept even
                // when registration throws and is rethrown as ProtectedEgressRefused.
                val engagement = MaskingStatusHolder.engage()
                val receiver = MaskingStatusReceiver(engagement) { onMaskingStatusChanged() }
                maskingStatusReceiver = receiver
                try {
                    local.registerMaskingStatus(receiver)
                } catch (e: Exception) {
                    throw ProtectedEgressRefused("masking status registration failed: ${e.message}", e)
                }
                // Непустой ответ ядра — причина отказа предварительной проверки.
                val applyMasking = local.applyMasking(maskingConfigJson, maskingConfigVersion, carrierMapJson)
                // An empty reply from applyMasking means the core accepted the masking config.
                if (applyMasking.isNotEmpty()) throw MaskingPreflightRefused(applyMasking)
            }
            // This flag is set after masking is applied and before the handshake requirement and
            // the handoff.
            this.awgStartCallIssued = true

            // Подъём работы: ядро должно дождаться хендшейка целевого выхода.
            if (work != null) {
                if (work.targetTag.isBlank()) {
                    // A blank target tag is refused before the core is asked, since the core needs
                    // a concrete exit to wait on.
                    throw HandshakeRequirementRefused("target exit not determined in the snapshot document")
                }
                val req = local.requireHandshake(work.targetTag)
                // A non-empty reply from requireHandshake is the core's reason for refusing.
                if (req.isNotEmpty()) throw HandshakeRequirementRefused(req)
            }
            // The handoff gets the TUN descriptor (null without a TUN), the prepared config, the
            // expected fingerprint and a file for the passed config; a non-empty verdict is a
            // refusal.
            val verdict = EngineHandoff.toMihomoByTun(
                local, tunFd, prepared, filesDir.absolutePath,
                expected, File(filesDir, "mihomo_config_passed.yaml"),
                filesDir
            )
            if (verdict.isNotEmpty()) throw CoreStartRefused(verdict)
            // The work is marked ready only after the core accepted the config.
            work?.ready()

            // Фактическая реализация WG в ядре против заявленной в документе.
            runCatching { local.wireguardImpl() }
                .onSuccess { implJson ->
                    val observed = WgImplObservation.observe(implJson)
                    val verdict = WgImplObservation.verdict(statedDeclared, observed, true)
                    DiagLog.info(
                        "wg.impl",
                        "engine" to "mihomo",
                        *WgImplObservation.diagFields(statedDeclared, verdict),
                        "coreHasV3" to observed.coreHasV3,
                        "implJson" to implJson
                    )
                }
                .onFailure {
                    // A failed implementation query does not abort a started engine; it is logged
                    // as a verdict against Observed.NONE plus the error text.
                    Log.w(TAG, "wireguardImpl query failed", it)
                    DiagLog.info(
                        "wg.impl",
                        "engine" to "mihomo",
                        *WgImplObservation.diagFields(
                            statedDeclared,
                            WgImplObservation.verdict(
                                statedDeclared,
                                WgImplObservation.Observed.NONE,
                                true
                            )
                        ),
                        "error" to (it.message ?: it.javaClass.simpleName)
                    )
                }
            // afterEngineStart is told whether this start is a tune lift.
            afterEngineStart(entryId, wasAlive, work != null)
            // Отсеянные носители теряют флаг masking в БД; при подъёме работы
            // флаг не трогается.
            if (decision.droppedCarrierIds.isNotEmpty()) {
                // Only a user start clears the masking flag in the database; a tune lift just logs
                // that clearing was suppressed.
                if (work == null) {
                    forgetMaskingFlagOfSifted(db, decision.droppedCarrierIds)
                } else {
                    DiagLog.info(
                        "masking.flag_clear_suppressed",
                        "engine" to "mihomo", "droppedCount" to decision.droppedCarrierIds.size, "reason" to "tune_lift"
                    )
                }
                // Dropped protection is marked in both cases, whether or not the flags were
                // cleared.
                MaskingStatusHolder.markProtectionDropped()
            }
            // The warning comes from the decision on its own and is shown even when no carrier ids
            // were dropped.
            decision.warning?.let { w ->
                warnProtectionDropped(w)
            }
            entryForDiag?.let { recognition ->
                noteV31FlagsUnrecognised(V31FlagDiag.flagsOwedAFact(recognition).map { it.canonicalName })
            }
        } catch (e: Exception) {
            // The same exception is routed by start kind: a tune lift reports it through the work,
            // and a user start goes to the general engine error handler.
            if (work != null) {
                deliverWorkLiftFailure(work, e, "mihomo", "startMihomoMode")
            } else {
                handleEngineStartError(e, "mihomo", "startMihomoMode")
            }
        }
    }

/** Снимает флаг masking с отсеянных записей; сбой только логируется. */
private fun forgetMaskingFlagOfSifted(db: AppDatabase, droppedIds: List<Long>) {
    // runCatching catches every failure here, so a failed cleanup never reaches the caller.
    runCatching {
        val cleared = runBlocking {
            // clearedCount counts only the ids whose update changed a row, e.g. dropped [4, 7]
            // where only 4 still had the flag gives clearedCount 1.
            droppedIds.count { db.configDao().clearMaskingEnabled(it) > 0 }
        }
        DiagLog.info(
            "masking.flag_cleared",
            "engine" to "mihomo",
            "droppedCount" to droppedIds.size,
            "clearedCount" to cleared,
            "droppedRecords" to droppedIds.joinToString(",")
        )
    }.onFailure { e ->
        Log.w(TAG, "clearing masking flag of sifted records failed", e)
        // The failure event lists every dropped id, because the point of failure does not tell
        // which rows were already cleared.
        DiagLog.info(
            "masking.flag_clear_failed",
            "engine" to "mihomo",
            "droppedRecords" to droppedIds.joinToString(","),
            "error" to (e.message ?: e.javaClass.simpleName)
        )
    }
}

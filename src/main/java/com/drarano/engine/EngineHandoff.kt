/*
 * Hands a prepared document to the mihomo, xray or sing-box core after checking that the exact
 * bytes the core will receive match the document's fingerprint, and that this fingerprint matches
 * the one the caller expects. Each public entry first removes the previous run's dump and checks
 * that the document was prepared for the engine being started. The mihomo and xray paths then
 * write the bytes into a freshly swept core directory, read them back, verify them, start the
 * engine with the file path and delete the file in finally. The sing-box path passes the string
 * directly. The tun or no-tun variant is picked by whether a descriptor is present, and a dump of
 * the accepted bytes is written only after the start call returns.
 */
package com.drarano.engine

import android.os.ParcelFileDescriptor
import android.os.RemoteException
import com.drarano.DiagLog
import com.drarano.IEngineService
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.OverrideOptions
import java.io.File

/**
 * Единая точка, через которую готовый документ уходит в ядро.
 *
 * Каждый путь запуска передаёт ядру байты [PreparedConfig.asCoreArgument]
 * и перед передачей сверяет их с отпечатком документа (барьер 2).
 */
object EngineHandoff {

    // ---- mihomo и xray: документ передаётся через файл -------------------------

    /** mihomo с туннелем. */
    @Throws(RemoteException::class)
    fun toMihomo(
        engine: IEngineService, tunFd: ParcelFileDescriptor, document: PreparedConfig,
        homeDir: String, expected: PreparedConfig.Fingerprint?,
        passedDump: File, filesDir: File,
    ): String {
        // Dropping the old dump before anything else means a rejected or failed start leaves no
        // dump at all, so no earlier file remains.
        dropStaleDump(passedDump)
        // A mismatched engine fails here with IllegalArgumentException, before the core directory
        // is swept or written.
        require(document.engine == PreparedConfig.EngineKind.MIHOMO) {
            "prepared for ${document.engine.id}, handed to mihomo"
        }
        val file = materializeCarrier(document, filesDir)
        try {
            // The bytes are read back from the file rather than taken from memory, so barrier 2
            // checks what is actually on disk for the core to open.
            val carried = DocumentCarrier.readBytes(file)
            barrier2(document, expected, carried)
            // The dump is published only if the start call returns normally, and the engine's
            // returned string is passed through unchanged.
            return engine.startMihomoFromFile(tunFd, file.absolutePath, homeDir)
                .also { publishPassedDump(passedDump, carried) }
        } finally {
            // The carrier is destroyed on every outcome, whether verification throws, the start
            // throws or it succeeds, so the file exists only for the duration of the start call.
            DocumentCarrier.destroy(file)
        }
    }

    /** xray с туннелем. */
    @Throws(RemoteException::class)
    fun toXray(
        engine: IEngineService, tunFd: ParcelFileDescriptor, document: PreparedConfig,
        expected: PreparedConfig.Fingerprint?, passedDump: File, filesDir: File,
    ): String {
        dropStaleDump(passedDump)
        require(document.engine == PreparedConfig.EngineKind.XRAY) {
            "prepared for ${document.engine.id}, handed to xray"
        }
        val file = materializeCarrier(document, filesDir)
        try {
            val carried = DocumentCarrier.readBytes(file)
            barrier2(document, expected, carried)
            // Same sequence as the mihomo path, but the xray start takes no home directory.
            return engine.startXrayFromFile(tunFd, file.absolutePath)
                .also { publishPassedDump(passedDump, carried) }
        } finally {
            DocumentCarrier.destroy(file)
        }
    }

    /** mihomo без туннеля. */
    @Throws(RemoteException::class)
    fun toMihomoNoTun(
        engine: IEngineService, document: PreparedConfig, homeDir: String,
        expected: PreparedConfig.Fingerprint?, passedDump: File, filesDir: File,
    ): String {
        dropStaleDump(passedDump)
        require(document.engine == PreparedConfig.EngineKind.MIHOMO) {
            "prepared for ${document.engine.id}, handed to mihomo"
        }
        val file = materializeCarrier(document, filesDir)
        try {
            val carried = DocumentCarrier.readBytes(file)
            barrier2(document, expected, carried)
            // Same checks as the tun path; only the start call differs, because it takes no
            // descriptor.
            return engine.startMihomoNoTunFromFile(file.absolutePath, homeDir)
                .also { publishPassedDump(passedDump, carried) }
        } finally {
            DocumentCarrier.destroy(file)
        }
    }

    /** xray без туннеля. */
    @Throws(RemoteException::class)
    fun toXrayNoTun(
        engine: IEngineService, document: PreparedConfig,
        expected: PreparedConfig.Fingerprint?, passedDump: File, filesDir: File,
    ): String {
        dropStaleDump(passedDump)
        require(document.engine == PreparedConfig.EngineKind.XRAY) {
            "prepared for ${document.engine.id}, handed to xray"
        }
        val file = materializeCarrier(document, filesDir)
        try {
            val carried = DocumentCarrier.readBytes(file)
            barrier2(document, expected, carried)
            // The xray start without a tunnel receives only the carrier path.
            return engine.startXrayNoTunFromFile(file.absolutePath)
                .also { publishPassedDump(passedDump, carried) }
        } finally {
            DocumentCarrier.destroy(file)
        }
    }

    // ---- выбор пути по наличию туннеля ----------------------------------------

    /** mihomo: с туннелем, если он передан, иначе без него. */
    @Throws(RemoteException::class)
    fun toMihomoByTun(
        engine: IEngineService, tunFd: ParcelFileDescriptor?, document: PreparedConfig,
        homeDir: String, expected: PreparedConfig.Fingerprint?,
        passedDump: File, filesDir: File,
    ): String = if (tunFd != null) toMihomo(engine, tunFd, document, homeDir, expected, passedDump, filesDir)
    else toMihomoNoTun(engine, document, homeDir, expected, passedDump, filesDir)

    /** xray: с туннелем, если он передан, иначе без него. */
    @Throws(RemoteException::class)
    fun toXrayByTun(
        engine: IEngineService, tunFd: ParcelFileDescriptor?, document: PreparedConfig,
        expected: PreparedConfig.Fingerprint?, passedDump: File, filesDir: File,
    ): String = if (tunFd != null) toXray(engine, tunFd, document, expected, passedDump, filesDir)
    else toXrayNoTun(engine, document, expected, passedDump, filesDir)

    // ---- диск-обёртка ---------------------------------------------------------

    /** Чистит каталог ядра и записывает в него документ, который прочтёт ядро. */
    private fun materializeCarrier(document: PreparedConfig, filesDir: File): File {
        val dir = DocumentCarrier.coreDir(filesDir)
        // Sweeping first keeps leftovers from earlier runs out of the directory the core reads
        // from.
        DocumentCarrier.sweep(dir)
        return DocumentCarrier.materialize(
            dir, document.engine.id, document.asCoreArgument().toByteArray(Charsets.UTF_8),
        )
    }

    // ---- sing-box — документ идёт строкой, без файла --------------------------

    /** sing-box-путь: ядру передаётся та же строка, байты которой сверены. */
    @Throws(Exception::class)
    fun toSingbox(
        commandServer: CommandServer, document: PreparedConfig,
        expected: PreparedConfig.Fingerprint?, passedDump: File,
    ) {
        dropStaleDump(passedDump)
        require(document.engine == PreparedConfig.EngineKind.SINGBOX) {
            "prepared for ${document.engine.id}, handed to sing-box"
        }
        // One string is both hashed, through its UTF-8 bytes, and handed to the core, so no file
        // round-trip is needed for the check to cover what the core gets.
        val argument = document.asCoreArgument()
        val bytes = argument.toByteArray(Charsets.UTF_8)
        barrier2(document, expected, bytes)
        // A new default OverrideOptions is passed on every start or reload.
        commandServer.startOrReloadService(argument, OverrideOptions())
        // If startOrReloadService throws, this line is never reached and no dump is written.
        publishPassedDump(passedDump, bytes)
    }

    // ---- барьер 2 -------------------------------------------------------------

    /**
     * Сверяет байты, которые получит ядро, с отпечатком документа, а отпечаток
     * документа — с отпечатком, предъявленным подъёмом.
     */
    private fun barrier2(
        document: PreparedConfig, expected: PreparedConfig.Fingerprint?, carried: ByteArray,
    ) {
        // The first check ties the carried bytes to the document's own digest and catches both a
        // document mutated after preparation and a carrier that altered the bytes.
        if (PreparedConfig.digestOf(carried) != document.fingerprint.documentDigest) {
            throw LateDocumentMutationException(
                "барьер 2 (${document.engine.id}): байты, которые прочтёт ядро, " +
                    "не соответствуют отпечатку документа — документ изменён после подготовки " +
                    "либо перевозчик донёс не те байты (${carried.size} Б)"
            )
        }
        // A missing expected fingerprint is rejected rather than skipped, so a run that never went
        // through the preparation stage cannot reach the core.
        if (expected == null) {
            throw LateDocumentMutationException(
                "барьер 2 (${document.engine.id}): подъём не предъявил отпечатка подготовки — " +
                    "документ дошёл до ядра, не пройдя стадию"
            )
        }
        // The comparison uses Fingerprint equality. The message shows each stage and the first 12
        // characters of each digest.
        if (document.fingerprint != expected) {
            throw LateDocumentMutationException(
                "барьер 2 (${document.engine.id}): документ изменён после подготовки — ожидался " +
                    "${expected.stage}/${expected.documentDigest.take(12)}, предъявлен " +
                    "${document.fingerprint.stage}/${document.fingerprint.documentDigest.take(12)}"
            )
        }
    }

    /**
     * Удаляет дамп прошлого подъёма. Если файл остался на месте, подъём
     * отклоняется: иначе прежний дамп читался бы как документ этого подъёма.
     */
    private fun dropStaleDump(passedDump: File) {
        // If exists() itself throws, the file is treated as absent and nothing is done.
        if (!runCatching { passedDump.exists() }.getOrDefault(false)) return
        // The result of delete() is ignored; the recheck below decides the outcome.
        runCatching { passedDump.delete() }
        // A failing recheck defaults to true, so any uncertainty about the file's removal rejects
        // the run.
        if (runCatching { passedDump.exists() }.getOrDefault(true)) {
            // The log records only the file name, not its path or contents.
            DiagLog.error("engine.passed_dump.stale_retained", "file" to passedDump.name)
            throw StaleDumpRetainedException(
                "дамп прошлого подъёма (${passedDump.name}) не снимается — " +
                    "подъём отклонён до передачи документа ядру: иначе прежний файл " +
                    "был бы прочитан как документ этого подъёма"
            )
        }
    }

    /** Пишет дамп того, что приняло ядро; ошибка записи только логируется. */
    private fun publishPassedDump(passedDump: File, carried: ByteArray) {
        // A write failure cannot undo a start that already succeeded, so it is logged with only
        // the exception class name, and the core keeps running without a dump.
        runCatching {
            passedDump.writeBytes(carried)
        }.onFailure { DiagLog.warn("engine.passed_dump.failed",
            "file" to passedDump.name, "err" to it::class.java.simpleName) }
    }
}

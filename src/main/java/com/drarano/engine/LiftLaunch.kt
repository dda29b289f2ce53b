package com.drarano.engine

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.drarano.DiagLog
import java.io.File
import java.util.UUID

/**
 * Запуск сервиса ядра: спул документа в файлы, запись путей в интент, старт сервиса и уборка
 * спуленных файлов, если спул или старт не удались.
 */
object LiftLaunch {

    const val EV_LAUNCH = "service.launch"

    const val EV_LAUNCH_FAILED = "service.launch_failed"

    const val EXTRA_VARIANT_PATH = "lift_variant_path"

    const val EXTRA_PAIR_SHA256 = "lift_pair_sha256"

    /**
     * Спулит [document] (и [variant], если задан) в файлы, вписывает пути в [intent] ([pathExtra] — экстра
     * основного документа) и стартует сервис. [engineName] — метка для имён файлов и телеметрии.
     * Возвращает текст ошибки для пользователя или null при успехе.
     */
    fun send(
        ctx: Context,
        engineName: String,
        pathExtra: String,
        document: String,
        variant: String?,
        entryId: Long,
        snapshot: LiftSnapshot,
        intent: Intent,
    ): String? {
        // Initialised before any log call below, including the failure paths.
        DiagLog.init(ctx.applicationContext)
        val docBytes = document.toByteArray(Charsets.UTF_8)
        val carrier = DocumentCarrier
        val dir = carrier.liftDir(ctx.applicationContext.filesDir)
        // общий суффикс имён файлов этого запуска
        val spoolCohort = UUID.randomUUID().toString()
        // Holds only files created by this call, so cleanup never deletes files belonging to
        // another launch.
        val owned = ArrayList<File>()
        val spoolFailure: Exception? = try {
            // The main file is spooled first. If the variant then fails, the main file is already
            // in owned and gets destroyed.
            val mainArtifact = carrier.materialize(dir, "$engineName-$spoolCohort-main", docBytes)
            owned.add(mainArtifact)
            intent.putExtra(pathExtra, mainArtifact.absolutePath)
            if (variant != null) {
                val variantArtifact = carrier.materialize(dir, "$engineName-$spoolCohort-variant", variant.toByteArray(Charsets.UTF_8))
                owned.add(variantArtifact)
                intent.putExtra(EXTRA_VARIANT_PATH, variantArtifact.absolutePath)
                intent.putExtra(EXTRA_PAIR_SHA256, DocumentPair(document, variant).digest)
            } else {
                // переиспользованный интент не должен нести вариант прошлого запуска
                intent.removeExtra(EXTRA_VARIANT_PATH)
                intent.removeExtra(EXTRA_PAIR_SHA256)
            }
            null
        } catch (t: Exception) {
            t
        }
        // On a spool failure, the snapshot is never written and the service is never started.
        spoolFailure?.let { t ->
            owned.forEach(carrier::destroy)
            DiagLog.error(
                EV_LAUNCH_FAILED,
                "engine" to engineName, "doc_bytes" to docBytes.size, "entry_id" to entryId, "stage" to "spool",
                "err" to t.javaClass.simpleName, "msg" to (t.message?.take(200) ?: ""),
            )
            return "Не удалось подготовить конфиг к запуску: ${t.message}"
        }
        snapshot.writeTo(intent)
        DiagLog.info(
            EV_LAUNCH,
            "engine" to engineName, "doc_bytes" to docBytes.size, "entry_id" to entryId,
            "carrier" to "file",
            "pair" to (variant != null),
            "mode" to snapshot.mode.name,
            "share_auth" to snapshot.authEnabled,
            "tun" to snapshot.mode.hasTun,
        )
        // Any exception thrown while starting the service is caught. Success means the service now
        // owns the spooled files.
        val dispatchFailure = runCatching { ContextCompat.startForegroundService(ctx, intent) }.exceptionOrNull()
        if (dispatchFailure == null) return null
        // сервис не стартовал — спуленные файлы никто не заберёт, удаляем их
        owned.forEach(carrier::destroy)
        DiagLog.error(
            EV_LAUNCH_FAILED,
            "engine" to engineName, "doc_bytes" to docBytes.size, "entry_id" to entryId,
            "stage" to "dispatch", "err" to dispatchFailure.javaClass.simpleName,
            "msg" to (dispatchFailure.message?.take(200) ?: ""),
        )
        // Only the exception class is shown to the user. The message text goes to the log,
        // truncated to 200 characters.
        return "Не удалось запустить VPN-сервис: ${dispatchFailure.javaClass.simpleName}"
    }
}

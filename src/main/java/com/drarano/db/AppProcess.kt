package com.drarano.db

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

/**
 * Определяет, в каком процессе приложения выполняется код: в основном или в `:engine`.
 */
object AppProcess {
    private const val ENGINE_SUFFIX = ":engine"

    enum class Kind { MAIN, ENGINE, UNKNOWN }

    /** Подмена определения имени процесса для тестов; `null` — обычный путь. */
    @Volatile var nameForTest: ((Context) -> String?)? = null

    /** Подмена содержимого `/proc/self/cmdline` для тестов (читается только до API 28). */
    @Volatile var cmdlineForTest: (() -> ByteArray)? = null

    fun kind(ctx: Context): Kind {
        val name =
            (nameForTest ?: ::name)(ctx) ?: return Kind.UNKNOWN
        return when {
            // Only an exact match with the package name counts as the main process. Any name
            // ending in :engine counts as the engine process, and every other name, or a missing
            // one, is UNKNOWN.
            name == ctx.packageName -> Kind.MAIN
            name.endsWith(ENGINE_SUFFIX) -> Kind.ENGINE
            else -> Kind.UNKNOWN
        }
    }

    fun isMain(ctx: Context): Boolean = kind(ctx) == Kind.MAIN

    fun isEngine(ctx: Context): Boolean = kind(ctx) == Kind.ENGINE

    /**
     * Имя текущего процесса: на API 28+ из [Application.getProcessName], иначе из
     * `/proc/self/cmdline` (до первого нулевого байта), а если оно не прочиталось или пустое —
     * из списка запущенных процессов [ActivityManager].
     */
    private fun name(ctx: Context): String? {
        // On API 28+ the result is returned as is, with no fallback.
        if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName()
        val cmd = runCatching {
            val raw = (cmdlineForTest ?: { File("/proc/self/cmdline").readBytes() })()
            // cmdline holds NUL-separated arguments, so only the first, the process name, is kept.
            // An empty or unreadable file gives an empty or null result and falls through.
            String(raw.takeWhile { it != 0.toByte() }.toByteArray(), Charsets.UTF_8)
        }.getOrNull()
        if (!cmd.isNullOrEmpty()) return cmd
        // Резервный путь: ищем свой pid среди запущенных процессов.
        return runCatching {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val my = android.os.Process.myPid()
            // This yields null when the service is missing or this pid is not listed.
            am?.runningAppProcesses?.firstOrNull { it.pid == my }?.processName
        }.getOrNull()
    }
}

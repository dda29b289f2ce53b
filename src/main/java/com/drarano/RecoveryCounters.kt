/*
 * Counts recovery events under string names in app-private SharedPreferences and renders them as a
 * text report. inc adds to the stored long for a name from the constants or from teardownReason,
 * and records the since timestamp on its first write. dump lists since as a UTC instant and then
 * every counter sorted by name. Both swallow their own failures, so counting never throws into
 * callers.
 */
package com.drarano

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Монотонные счётчики пути восстановления в SharedPreferences. Переживают
 * ротацию diag.log и перезапуск процесса; обнуляются только очисткой данных
 * приложения.
 *
 * `__since` — время первого инкремента.
 */
object RecoveryCounters {

  private const val PREFS = "recovery_counters"
  private const val KEY_SINCE = "__since"

  const val WATCHDOG_SCHEDULED = "watchdog.scheduled"
  const val WATCHDOG_SCHEDULE_FAILED = "watchdog.schedule_failed"
  const val WATCHDOG_RECEIVED = "watchdog.received"
  const val WATCHDOG_RECEIVED_COLD = "watchdog.received_cold"
  const val WATCHDOG_LATE = "watchdog.late"

  const val PING_STARTED = "ping_loop.started"
  const val PING_RESTARTED = "ping_loop.restarted"
  const val PING_CRASHED = "ping_loop.crashed"

  const val SAFETY_NET_FIRED = "recovery.safety_net_fired"
  const val SAFETY_NET_UNAVAILABLE = "recovery.safety_net_unavailable"
  const val RESTART_REFUSED = "recovery.restart_refused"
  const val FAILOVER_DEAD_END = "recovery.failover_dead_end"

  const val RESOLVE_ATTEMPTS_EXHAUSTED = "resolve.attempts_exhausted"
  const val RESOLVE_FAILED = "resolve.failed"
  const val COLD_REVIVE = "recovery.cold_revive"
  const val DOZE_ESCALATED = "doze.escalated"
  const val NO_NETWORK_ESCALATED = "no_physical_network.escalated"

  const val KILL_SWITCH_ENGAGED = "kill_switch.engaged"
  const val KILL_SWITCH_RETRY = "kill_switch.retry"
  const val KILL_SWITCH_GAVE_UP = "kill_switch.gave_up"

  const val TEARDOWN = "teardown.total"

  /**
   * Имя счётчика для причины теардауна: только a–z и `_`, не длиннее 24
   * символов; пустая причина — "unspecified".
   */
  fun teardownReason(reason: String): String {
    // Lowercasing first lets uppercase letters pass the filter. Digits, spaces and hyphens are
    // dropped: "Net-Loss 2" becomes "teardown.netloss", and "404" leaves nothing, so it becomes
    // "teardown.unspecified".
    val slug = reason.lowercase(Locale.ROOT)
      .filter { it in 'a'..'z' || it == '_' }
      .take(24)
      .ifEmpty { "unspecified" }
    return "teardown.$slug"
  }

  private fun prefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun inc(ctx: Context?, name: String, by: Int = 1) {
    // A null context makes the call a no-op, and any preference exception is discarded by
    // runCatching.
    if (ctx == null) return
    runCatching {
      val sp = prefs(ctx)
      // The read of the old value and the write of the sum happen under the object's lock. apply
      // updates the in-memory map at once, so the next increment in this process reads the new
      // total.
      synchronized(this) {
        sp.edit().apply {
          if (!sp.contains(KEY_SINCE)) putLong(KEY_SINCE, System.currentTimeMillis())
          putLong(name, sp.getLong(name, 0L) + by)
        }.apply()
      }
    }
  }

  /** Снимок для диагностического дампа, отсортированный по имени счётчика. */
  fun dump(ctx: Context): String = runCatching {
    val sp = prefs(ctx)
    // Zero means nothing was counted yet, so the since line is omitted.
    val since = sp.getLong(KEY_SINCE, 0L)
    val sb = StringBuilder()
    sb.appendLine("# Счётчики recovery. Монотонные, переживают ротацию diag.log и перезапуск.")
    sb.appendLine("# Обнуляются только очисткой данных приложения.")
    if (since > 0L) {
      val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
      sb.appendLine("since = ${sdf.format(Date(since))}")
    }
    sb.appendLine()
    // Every stored key except since is printed in lexical order, which groups counters by their
    // dotted prefix.
    sp.all
      .filterKeys { it != KEY_SINCE }
      .entries.sortedBy { it.key }
      .forEach { sb.appendLine("${it.key} = ${it.value}") }
    sb.toString()
  }.getOrElse { e -> "counters unavailable: ${e.javaClass.simpleName}\n" }
}

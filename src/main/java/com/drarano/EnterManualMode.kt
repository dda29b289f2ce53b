package com.drarano

import android.widget.Toast
import com.drarano.db.ManualOrderEntry
import com.drarano.db.ManualOrderLog
import com.drarano.db.SettingsStore
import com.drarano.widget.ShimmerWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Переход в ручной режим сортировки: загружает все записи, решает, какой порядок назначить,
 * и при назначении сохраняет его. После успешного сохранения обновляет виджеты и пишет лог,
 * при ошибке показывает тост. `then` вызывается в любом исходе.
 */
suspend fun enterManualMode(
    entry: ManualOrderEntry.Entry, modeBefore: SettingsStore.SortMode, ascBefore: Boolean,
    then: (() -> Unit)?, activity: MainActivity,
) {
    val all = withContext(Dispatchers.IO) { loadAllManualEntries(activity) }
    val decision = ManualOrderEntry.decide(
        ManualOrderEntry.Request(
            entry = entry,
            all = all,
            mode = modeBefore,
            ascending = ascBefore,
        ),
    )
    // Any outcome other than Assigned saves nothing, refreshes no widgets and logs nothing, but
    // still runs then.
    if (decision !is ManualOrderEntry.Assigned) {
        then?.invoke()
        return
    }
    // A failed save shows a toast instead of propagating, and then still runs afterwards.
    val saved = runCatching { withContext(Dispatchers.IO) { saveManualOrders(decision, activity) } }
    if (saved.isSuccess) {
        ShimmerWidgetProvider.refreshAll(activity.applicationContext)
        ManualOrderLog.entered(entry.logName, decision.rootValues.size, decision.childValues.size, decision.overwrote)
    } else {
        // This runs in the caller's context, so the caller must be on the main thread.
        Toast.makeText(activity, "Не удалось сохранить порядок", Toast.LENGTH_SHORT).show()
    }
    then?.invoke()
}

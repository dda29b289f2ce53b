package com.drarano

import com.drarano.widget.ShimmerWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Удаление конфига по id. Перед удалением собираются id его прямых дочек;
// они вместе с id удалённой записи передаются в UI-часть на Dispatchers.Main.
suspend fun confirmDelete(activity: MainActivity, entryId: Long) {
    // A missing entry returns early, with no widget refresh and no UI call.
    val entry = activity.db.configDao().getById(entryId) ?: return
    // Child ids are read before the delete, so the UI still gets them after the entry is gone.
    val children = activity.db.configDao().getChildren(entryId)
    val childIds = children.map { it.id }
    activity.db.configDao().delete(entry)
    activity.db.configDao().deleteChildren(entryId)
    ShimmerWidgetProvider.refreshAll(activity.applicationContext)
    withContext(Dispatchers.Main) { activity.forgetDeletedEntries(entryId, childIds) }
}

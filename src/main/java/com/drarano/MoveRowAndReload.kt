package com.drarano

import com.drarano.db.ManualOrderMove

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Перечитывает снимок БД и повторяет перемещение строки на нём.
 */
internal suspend fun moveRowAndReload(activity: MainActivity, 
        entryId: Long,
        direction: ManualOrderMove.Direction,
        ghost: Boolean,
        steps: Int,
    ) {
        // Свежий снимок перед пересчётом.
        activity.shownEntries = withContext(Dispatchers.IO) { activity.db.configDao().getAll() }
        // moveRow works on the snapshot reloaded just above, not on older shownEntries.
        activity.moveRow(entryId, direction, ghost, steps)
    }

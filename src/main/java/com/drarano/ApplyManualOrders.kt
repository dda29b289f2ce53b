package com.drarano

import com.drarano.db.ManualOrderMove

/**
 * Записывает результат пересчёта ручного порядка в БД.
 */
internal suspend fun applyManualOrders(activity: MainActivity, result: ManualOrderMove.Result) {
        // Throws ClassCastException unless result is Applied; callers must check first.
        val values = (result as ManualOrderMove.Applied).values
        activity.db.configDao().setManualOrders(values)
    }

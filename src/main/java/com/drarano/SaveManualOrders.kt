package com.drarano

import com.drarano.db.ManualOrderEntry

// Сохраняет назначенный ручной порядок, если есть что сохранять.
internal suspend fun saveManualOrders(decision: ManualOrderEntry.Assigned, activity: MainActivity) {
    // An empty assignment skips the DAO call, so nothing is written.
    if (decision.values.isNotEmpty()) activity.db.configDao().setManualOrders(decision.values)
}

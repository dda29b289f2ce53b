package com.drarano

// Объявляет смену маршрутизации после дублирования строки.
internal suspend fun duplicateRowOutcome(activity: MainActivity): Boolean =
    activity.declareRoutingChangeForDuplicate()

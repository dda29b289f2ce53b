package com.drarano

import com.drarano.db.ConfigEntry

// Загружает все записи конфигов для расчёта ручного порядка.
internal suspend fun loadAllManualEntries(activity: MainActivity): List<ConfigEntry> =
    activity.db.configDao().getAll()

package com.drarano

import com.drarano.db.ConfigEntry

/**
 * Загрузить свежий список конфигов из БД.
 */
internal suspend fun loadFreshEntries(activity: MainActivity): List<ConfigEntry> =
        activity.db.configDao().getAll()

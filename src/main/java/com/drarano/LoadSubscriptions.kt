/*
 * Reads all config entries and keeps only the top-level subscriptions.
 */
package com.drarano

import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType

/**
 * Загрузить подписки (родительские записи обновляемого списка).
 */
internal suspend fun loadSubscriptions(activity: MainActivity): List<ConfigEntry> =
        activity.db.configDao().getAll().filter {
                // An entry that has a parent is excluded, even if its type is SUBSCRIPTION.
                it.type == ConfigType.SUBSCRIPTION && it.parentId == null
            }

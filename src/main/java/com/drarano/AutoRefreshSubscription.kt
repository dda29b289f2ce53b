package com.drarano

import com.drarano.db.ConfigEntry

/**
 * Авто-обновление подписки. Без выделения/тоста. Гард — через [refreshingGroups];
 * по завершении убираем id подписки из него.
 */
internal suspend fun autoRefreshSubscription(activity: MainActivity, sub: ConfigEntry) {
        // Exceptions from refresh are not caught; they propagate after the finally block.
        try {
                val result = SubscriptionRefresher.refresh(activity, activity.db, sub)
                // Удалённые профили подписки убираем из кэша.
                result.deletedChildIds.forEach { activity.profileCache.remove(it) }
                DiagLog.info(
                        "subscription.auto_refresh.done",
                        "id" to sub.id,
                        "success" to result.success,
                        "skipped" to result.skipped,
                        "empty" to result.emptyResponse,
                        "deleted" to result.deletedChildIds.size,
                        "orphaned_active" to result.orphanedActive,
                )
        } finally {
                // Runs even if refresh or logging throws, so this subscription's guard entry is
                // always released.
                activity.refreshingGroups.remove(sub.id)
        }
    }

/*
 * Suspending call that returns the config DAO's list of entry ids with history.
 */
package com.drarano

suspend fun MainActivity.subscriptionHistoryIds(): List<Long> =
    db.configDao().getEntryIdsWithHistory()

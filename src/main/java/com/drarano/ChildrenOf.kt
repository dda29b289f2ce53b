/*
 * Suspending lookup that delegates to the config DAO's getChildren query for parentId.
 */
package com.drarano

import com.drarano.db.ConfigEntry

suspend fun MainActivity.childrenOf(parentId: Long): List<ConfigEntry> =
    db.configDao().getChildren(parentId)

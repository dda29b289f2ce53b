package com.drarano

/** Обёртка над [refreshList]. */
internal fun reloadList(activity: MainActivity) = activity.refreshList()

package com.drarano

/** Обёртка над [refreshList]. */
private fun reloadList(activity: MainActivity) = activity.refreshList()

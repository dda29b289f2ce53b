package com.drarano

/**
 * After a delete: drop the expand state and cached profiles of the removed
 * entry and its children.
 */
internal fun MainActivity.forgetDeletedEntries(entryId: Long, childIds: List<Long>) {
    expandedGroups.remove(entryId)
    // Removing from the keys view also removes the entries from the map. The set includes the
    // parent itself.
    profileCache.keys.removeAll((childIds + entryId).toSet())
}

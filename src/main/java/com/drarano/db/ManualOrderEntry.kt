/*
 * Works out which manual sort values a list of config entries should get when manual ordering is
 * entered, either by picking the mode, moving an item or restoring imported entries. `decide`
 * splits the entries into roots and children of roots, sorts each group with `ConfigListing` in
 * its displayed order, and then either keeps existing positive values while appending unordered
 * entries after them, or renumbers everything 1..N. The result lists only the ids whose value
 * changes, plus any shifted imported values. It computes values without writing anything back.
 */
package com.drarano.db

object ManualOrderEntry {

    sealed interface Result

    object NotAnEntry : Result

    /**
     * Each entry kind carries the `ManualOrderLog` name used when the entry is logged.
     */
    enum class Entry(val logName: String) {
        PICK(ManualOrderLog.ENTRY_MODE_PICK),
        MOVE(ManualOrderLog.ENTRY_MOVE),
        RESTORE(ManualOrderLog.ENTRY_RESTORE),
    }

    /**
     * The root and child maps hold only ids whose value changes. `importedValues` is in the same
     * order as `Request.imported`.
     */
    data class Assigned(
        val rootValues: Map<Long, Int>,
        val childValues: Map<Long, Int>,
        val importedValues: List<Int> = emptyList(),
        val offset: Int? = null,
        val overwrote: Boolean = false,
    ) : Result {
        /**
         * If an id appears in both maps, the child value wins.
         */
        val values: Map<Long, Int> get() = rootValues + childValues
    }

    data class Request(
        val entry: Entry,
        val all: List<ConfigEntry>,
        val mode: SettingsStore.SortMode,
        val ascending: Boolean = true,
        val imported: List<ConfigEntry> = emptyList(),
    )

    fun decide(request: Request): Result {
        /**
         * Already being in MANUAL mode is not an entry, except for a restore, which must still
         * offset imported values.
         */
        if (request.mode == SettingsStore.SortMode.MANUAL && request.entry != Entry.RESTORE) {
            return NotAnEntry
        }
        val all = request.all
        val roots = all.filter { it.parentId == null }
        val rootIds = roots.mapTo(HashSet()) { it.id }
        /**
         * Only children whose parent is a root are kept; deeper descendants and children of
         * unknown parents get no value.
         */
        val childrenByParent = all
            .filter { it.parentId != null && it.parentId in rootIds }
            .groupBy { it.parentId!! }

        val rootShown = ConfigListing.sort(roots, request.mode, request.ascending)
        return when (request.entry) {
            Entry.PICK -> {
                // Preserve: only entries caught up in the base sentinel get
                // appended, in displayed order
                val rootAssigned = keepAndAppend(rootShown)
                val childAssigned = LinkedHashMap<Long, Int>()
                for (children in childrenByParent.values) {
                    val shown = ConfigListing.sortChildren(children, request.mode)
                    childAssigned.putAll(keepAndAppend(shown))
                }
                Assigned(rootAssigned, childAssigned, overwrote = overwrote(all, rootAssigned + childAssigned))
            }

            Entry.MOVE -> {
                // Materialize the displayed order 1..N
                val rootAssigned = renumber(rootShown)
                val childAssigned = LinkedHashMap<Long, Int>()
                for (children in childrenByParent.values) {
                    childAssigned.putAll(renumber(ConfigListing.sortChildren(children, request.mode)))
                }
                Assigned(rootAssigned, childAssigned, overwrote = overwrote(all, rootAssigned + childAssigned))
            }

            Entry.RESTORE -> {
                // Offset the imported values above every root's current value
                // (newly appended roots included)
                val rootAssigned = keepAndAppend(rootShown)
                // For example, if root orders are 4 and 0 and the 0 is appended as 5, then top is
                // 5. If no root exists, top is 0.
                val top = roots.maxOfOrNull { rootAssigned[it.id] ?: it.manualOrder } ?: 0
                val offset = top.coerceAtLeast(0)
                // For example, with offset 5, imported orders 2 and 0 become 7 and 0.
                val imported = request.imported.map { shift(it.manualOrder, offset) }
                Assigned(rootAssigned, emptyMap(), imported, offset, overwrote(all, rootAssigned))
            }
        }
    }

    /**
     * Entries with an order of 1 or more keep it. Every other entry, in snapshot order, gets the
     * next value above the current maximum. For example, orders 3, 0, 5, -1 give the 0 a value of
     * 6 and the -1 a value of 7.
     */
    private fun keepAndAppend(snapshot: List<ConfigEntry>): Map<Long, Int> {
        var top = snapshot.filter { it.manualOrder >= 1 }
            .maxOfOrNull { it.manualOrder } ?: 0
        val assigned = LinkedHashMap<Long, Int>()
        for (entry in snapshot) {
            if (entry.manualOrder < 1) {
                assigned[entry.id] = ++top
            }
        }
        return assigned
    }

    /**
     * For example, orders 1, 3, 2 are renumbered to 1, 2, 3, so only the last two entries appear
     * in the map.
     */
    private fun renumber(snapshot: List<ConfigEntry>): Map<Long, Int> {
        val assigned = LinkedHashMap<Long, Int>()
        snapshot.forEachIndexed { index, entry ->
            val value = index + 1
            if (entry.manualOrder != value) assigned[entry.id] = value
        }
        return assigned
    }

    // True when an assigned value replaces an entry's existing positive order
    private fun overwrote(all: List<ConfigEntry>, assigned: Map<Long, Int>): Boolean =
        all.any { it.manualOrder >= 1 && assigned[it.id]?.let { v -> v != it.manualOrder } == true }

    // Unassigned values and values that would overflow map to 0
    private fun shift(value: Int, offset: Int): Int =
        if (value >= 1 && value <= Int.MAX_VALUE - offset) value + offset else 0
}

package com.drarano

import android.widget.Filter

/**
 * Narrows the category dropdown to entries whose name, description or one of
 * whose tags contains the typed text.
 */
class ProfileEditActivityCategoryFilter(
    private val display: List<String>,
    private val nameByIndex: List<String>,
    private val descByIndex: List<String>,
    private val tagsByIndex: List<List<String>>,
    private val adapter: ProfileEditActivityCategoryAdapter
) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // A null or blank constraint becomes an empty query, which keeps the full list.
        val q = constraint?.toString()?.trim()?.lowercase() ?: ""
        val filtered = if (q.isEmpty()) {
            display
        } else {
            // Index i of display must match index i of the name, description and tag lists, or
            // lookups go wrong or throw.
            display.filterIndexed { i, _ ->
                nameByIndex[i].contains(q, ignoreCase = true) ||
                    descByIndex[i].contains(q, ignoreCase = true) ||
                    tagsByIndex[i].any { t -> t.contains(q, ignoreCase = true) }
            }
        }
        val fr = FilterResults()
        fr.values = filtered
        fr.count = filtered.size
        return fr
    }
    /**
     * Missing or mistyped results empty the dropdown rather than failing.
     */
    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        @Suppress("UNCHECKED_CAST")
        val list = (results?.values as? List<String>) ?: emptyList()
        adapter.clear()
        adapter.addAll(list)
        adapter.notifyDataSetChanged()
    }
    // An accepted suggestion fills the input with the category name instead
    // of the display text.
    override fun convertResultToString(resultValue: Any?): CharSequence {
        val s = resultValue?.toString() ?: return ""
        // With duplicate display strings, indexOf maps to the first match's name.
        val idx = display.indexOf(s)
        return if (idx >= 0) nameByIndex[idx] else s
    }
}

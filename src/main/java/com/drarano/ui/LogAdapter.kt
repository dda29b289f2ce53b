/*
 * Shows a list of log entries in a RecyclerView, with an optional filter by level and by text. It
 * keeps two lists: `all` holds every entry it has received, and `visible` holds the entries that
 * pass the current filter, in the same order. The positions that RecyclerView binds index into
 * `visible`. `setEntries` either appends only the new tail or rebuilds everything, while
 * `setFilter` changes the criteria and rebuilds `visible` through `refilter`.
 */
package com.drarano.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.drarano.R

class LogAdapter : RecyclerView.Adapter<LogAdapter.VH>() {

    private val all = mutableListOf<LogEntry>()
    private val visible = mutableListOf<LogEntry>()
    /**
     * A space means no level filter; any other char must equal the entry's level exactly.
     */
    private var filterLevel: Char = ' '   // ' ' = all
    private var filterText: String = ""

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvLevel: TextView = view.findViewById(R.id.tv_log_level)
        val tvTime: TextView = view.findViewById(R.id.tv_log_time)
        val tvTag: TextView = view.findViewById(R.id.tv_log_tag)
        val tvMsg: TextView = view.findViewById(R.id.tv_log_msg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_log_entry, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val entry = visible[position]
        val ctx = holder.itemView.context

        val color = when (entry.level) {
            'E' -> ContextCompat.getColor(ctx, R.color.shimmer_log_error)
            'W' -> ContextCompat.getColor(ctx, R.color.shimmer_log_warn)
            'I' -> ContextCompat.getColor(ctx, R.color.shimmer_log_info)
            else -> ContextCompat.getColor(ctx, R.color.shimmer_log_debug)
        }

        holder.tvLevel.text = entry.level.toString()
        holder.tvLevel.setTextColor(color)
        holder.tvTime.text = entry.time
        holder.tvTag.text = entry.tag
        holder.tvMsg.text = entry.message
        holder.tvMsg.setTextColor(color)
    }

    override fun getItemCount() = visible.size

    /** Replace the full log list */
    fun setEntries(entries: List<LogEntry>) {
        // If the incoming list only appends to what we have, insert just the new rows
        if (entries.size >= all.size && all.size > 0 &&
            entries.subList(0, all.size) == all
        ) {
            // This append path runs only when `all` is non-empty and the incoming list begins with
            // the same entries, compared by data-class equality. For example, with 10 stored
            // entries and 13 incoming, rows 10 to 12 are added; if one of them passes the filter,
            // the call becomes notifyItemRangeInserted(before, 1).
            val newVisible = entries.subList(all.size, entries.size)
            all.addAll(newVisible)
            val before = visible.size
            val newFiltered = newVisible.filter { passesFilter(it) }
            visible.addAll(newFiltered)
            if (newFiltered.isNotEmpty()) {
                notifyItemRangeInserted(before, newFiltered.size)
            }
        } else {
            // The first load, a shorter list or a changed prefix all land here. This replaces
            // everything and refreshes the whole list.
            all.clear()
            all.addAll(entries)
            refilter()
        }
    }

    fun clear() {
        all.clear()
        visible.clear()
        notifyDataSetChanged()
    }

    /** Apply level + text filter, rebuild visible list */
    fun setFilter(level: Char, text: String) {
        filterLevel = level
        filterText = text
        refilter()
    }

    /** Returns all visible entries as plain text */
    fun getAllText(): String = visible.joinToString("\n") { e ->
        buildString {
            // Produces "time L/tag: message", or drops the time and its space when the time is
            // empty.
            if (e.time.isNotEmpty()) append("${e.time} ")
            append("${e.level}/${e.tag}: ${e.message}")
        }
    }

    private fun passesFilter(e: LogEntry): Boolean {
        if (filterLevel != ' ' && e.level != filterLevel) return false
        // The text match ignores case and succeeds if the message or the tag contains it. Both
        // checks must pass for the entry to be kept.
        if (filterText.isNotEmpty()) {
            val txt = filterText.lowercase()
            if (!e.message.lowercase().contains(txt) && !e.tag.lowercase().contains(txt))
                return false
        }
        return true
    }

    /**
     * Rebuilds `visible` from `all` in order and redraws everything, so it is used after any
     * filter change.
     */
    private fun refilter() {
        visible.clear()
        all.forEach { if (passesFilter(it)) visible.add(it) }
        notifyDataSetChanged()
    }
}

/*
 * Shows app-split profiles in a list that submit replaces in full. Each row shows the name, a mode
 * label with the count of active packages, and a default tag. Taps and long presses pass the bound
 * profile object, not a position, so the handlers need no index lookup.
 */
package com.drarano

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drarano.db.SettingsStore
import com.drarano.db.appsplit.AppSplitProfile

/**
 * RecyclerView adapter для списка AppSplitProfile.
 *
 * Click → [onClick], long-press → [onLongClick].
 */
class AppSplitProfileAdapter(
    val onClick: (AppSplitProfile) -> Unit,
    val onLongClick: (AppSplitProfile) -> Unit
) : RecyclerView.Adapter<AppSplitProfileAdapter.VH>() {

    private val items = mutableListOf<AppSplitProfile>()

    /**
     * The elements are copied into the adapter's own list, so later edits to the caller's list
     * show only after another submit; every call redraws all rows.
     */
    fun submit(list: List<AppSplitProfile>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_profile, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = items[position]
        holder.bind(p)
        holder.itemView.setOnClickListener { onClick(p) }
        holder.itemView.setOnLongClickListener {
            onLongClick(p)
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            true
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvName: TextView = v.findViewById(R.id.tv_name)
        private val tvSubtitle: TextView = v.findViewById(R.id.tv_subtitle)
        private val tagDefault: TextView = v.findViewById(R.id.tag_default)

        fun bind(p: AppSplitProfile) {
            tvName.text = p.name
            // Any mode other than INCLUDE is labelled as the exclusion mode.
            val mode = if (p.mode == SettingsStore.SplitMode.INCLUDE) "Только выбранные"
                       else "Кроме выбранных"
            // A profile with three active packages in INCLUDE mode reads "Только выбранные · 3
            // прил.".
            tvSubtitle.text = "$mode · ${p.activePackages.size} прил."
            // GONE hides the tag and also frees its space in the layout.
            tagDefault.visibility = if (p.isDefault) View.VISIBLE else View.GONE
        }
    }
}

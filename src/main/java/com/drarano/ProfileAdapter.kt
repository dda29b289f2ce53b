/*
 * Holds one tab's profiles and draws each in an item_profile row. submit replaces the list and the
 * tab scope together, then redraws every row. Each row shows the name, a subtitle chosen by the
 * scope, and a default tag. Taps and long presses pass the row's profile to the two callbacks.
 */
package com.drarano

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drarano.db.profile.Profile
import com.drarano.db.profile.ProfileScope

/**
 * RecyclerView adapter для списка профилей одной вкладки.
 *
 * Click → [onClick], long-press → [onLongClick].
 */
class ProfileAdapter(
    val onClick: (Profile) -> Unit,
    val onLongClick: (Profile) -> Unit
) : RecyclerView.Adapter<ProfileAdapter.VH>() {

    private val items = mutableListOf<Profile>()
    /**
     * Starts as COMMON until the first submit. One adapter shows one tab, so this single value
     * applies to every row.
     */
    private var scope: ProfileScope = ProfileScope.COMMON

    /**
     * Copies the list of the tab [scope] into the adapter's own list. Every row is rebound.
     */
    fun submit(list: List<Profile>, scope: ProfileScope) {
        items.clear()
        items.addAll(list)
        this.scope = scope
        // A full rebind is needed because the scope, not just the list, decides each row's
        // subtitle and tag.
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
        holder.bind(p, scope)
        // Listeners are set again on every bind, so a recycled view reports the profile it shows
        // now and not one bound earlier.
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

        fun bind(p: Profile, scope: ProfileScope) {
            tvName.text = p.name
            tvSubtitle.text = if (scope == ProfileScope.PER_CONNECTION) "Для соединения" else "Общий"
            // Only a common profile can be the default one.
            tagDefault.visibility =
                if (scope == ProfileScope.COMMON && p.isDefault) View.VISIBLE else View.GONE
        }
    }
}

/*
 * Shows a fixed list of actions and their targets as rows. Each row gets a type tag and a
 * comma-joined target summary, and row taps and up, down and delete button taps go to the caller's
 * callbacks as adapter positions. The adapter never changes the list or notifies itself, so the
 * caller must rebuild or notify it after reordering or deleting. Proxy connection names come from
 * a lookup that returns null by default.
 */
package com.drarano

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drarano.db.profile.ActionType
import com.drarano.db.profile.ActionWithTargets
import com.drarano.db.profile.TargetType

class ActionAdapter(
    private val actions: List<ActionWithTargets>,
    private val onClick: (Int) -> Unit,
    private val onMoveUp: (Int) -> Unit,
    private val onMoveDown: (Int) -> Unit,
    private val onDelete: (Int) -> Unit,
    private val connectionName: (Long?) -> String? = { null }
) : RecyclerView.Adapter<ActionAdapter.VH>() {

    override fun getItemCount() = actions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_action, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val aw = actions[position]
        // The when has no else branch and covers every ActionType, so a new enum value needs its
        // own label here.
        holder.tagType.text = when (aw.action.action) {
            ActionType.PROXY -> {
                val name = connectionName(aw.action.proxyConnectionId)
                // A proxy whose connection id resolves to "Home" shows "ПРОКСИ → Home"; a null id
                // or an unknown name shows plain "ПРОКСИ".
                if (name != null) "ПРОКСИ → $name" else "ПРОКСИ"
            }
            ActionType.BYPASS -> "МИМО"
            ActionType.BLOCK -> "БЛОК"
        }
        // Targets ALL, GEO "ru" and a plain "x.com" give "ВСЕ, geo:ru, x.com".
        holder.tvSummary.text = if (aw.targets.isEmpty()) "нет целей"
        else aw.targets.joinToString(", ") { t ->
            when (t.targetType) {
                TargetType.ALL -> "ВСЕ"
                TargetType.GEO -> "geo:${t.value}"
                else -> t.value
            }
        }
        // Each listener keeps the position from this bind, so the callbacks get current indices
        // only if rows are rebound after every list change.
        holder.itemView.setOnClickListener { onClick(position) }
        holder.btnUp.setOnClickListener { onMoveUp(position) }
        holder.btnDown.setOnClickListener { onMoveDown(position) }
        holder.btnDelete.setOnClickListener { onDelete(position) }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tagType: TextView = v.findViewById(R.id.tag_type)
        val tvSummary: TextView = v.findViewById(R.id.tv_summary)
        val btnUp: TextView = v.findViewById(R.id.btn_up)
        val btnDown: TextView = v.findViewById(R.id.btn_down)
        val btnDelete: TextView = v.findViewById(R.id.btn_delete)
    }
}

/*
 * Binds one layer's provider list from the shared draft into rows, where each row's switch, remove
 * button, up/down buttons and accessibility actions change the draft at the row's current adapter
 * position and then report through onChanged. The adapter keeps no copy of the list: both item
 * count and binding read draft.providersOf(kind) each time. Reordering has two paths. move()
 * shifts a row one step and rebinds everything at once. attachDragTo notifies a single move at
 * each drag step and rebinds fully only after the row is released.
 */
package com.drarano.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.drarano.R
import com.drarano.db.EndpointDnsSettings

/**
 * Список DNS-провайдеров одного слоя endpoint-DNS.
 *
 *  • Drag: долгое нажатие на ЛЮБУЮ часть карточки (обычный
 *    SimpleCallback.isLongPressDragEnabled).
 *  • Кнопки «вверх»/«вниз» и accessibility-действия двигают провайдера
 *    на одну позицию.
 *  • Кнопка удаления видна только у своих (custom)-провайдеров.
 */
class EndpointDnsProviderAdapter(
    private val kind: EndpointDnsSettings.LayerKind,
    private val draft: EndpointDnsDraft,
    /** Колбэк наружу: при любой мутации драфта. */
    private val onChanged: () -> Unit
) : RecyclerView.Adapter<EndpointDnsProviderAdapter.Holder>() {

    /**
     * Set only by attachDragTo, so it stays null until that call.
     */
    internal var dragCallback: ItemTouchHelper.SimpleCallback? = null
        private set

    /**
     * For layer id "a" and position 2 the tag is "provider.a.2", and child views append suffixes
     * such as ".up" or ".remove".
     */
    private fun tagOf(position: Int) = "provider.${kind.id}.$position"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_endpoint_dns_provider, parent, false)
        )

    override fun getItemCount(): Int = draft.providersOf(kind).size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val providers = draft.providersOf(kind)
        val ref = providers[position]
        val title = labelOf(ref)
        holder.itemView.tag = tagOf(position)
        holder.name.text = title
        // The old listener is cleared before isChecked is set, so a recycled holder's previous
        // listener cannot write the newly bound state back into the draft.
        holder.enabled.setOnCheckedChangeListener(null)
        holder.enabled.isChecked = ref.enabled
        holder.enabled.tag =
            "${tagOf(position)}.enabled"
        holder.enabled.contentDescription = "Использовать $title"
        holder.enabled.setOnCheckedChangeListener { _, isChecked ->
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
            draft.setProviderEnabled(kind, pos, isChecked)
            onChanged()
        }
        holder.handle.tag =
            "${tagOf(position)}.handle"
        holder.remove.tag =
            "${tagOf(position)}.remove"
        holder.remove.contentDescription = "Удалить $title"

        holder.remove.isVisible = ref.isCustom
        holder.remove.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            draft.removeProvider(kind, pos)
            // A full rebind is needed because the tags, position texts and move-button states of
            // every later row depend on their positions.
            notifyDataSetChanged()
            onChanged()
        }
        bindMove(holder, position, providers.size, title)
    }

    private fun bindMove(
        holder: Holder,
        position: Int,
        count: Int,
        title: String
    ) {
        val positionText = "позиция ${position + 1} из $count"
        holder.up.tag =
            "${tagOf(position)}.up"
        holder.down.tag =
            "${tagOf(position)}.down"
        holder.up.contentDescription =
            "Переместить вверх: $title, $positionText"
        holder.down.contentDescription =
            "Переместить вниз: $title, $positionText"
        // With 3 providers, row 0 gets only down enabled, row 2 gets only up enabled, and row 1
        // gets both.
        bindMoveButton(holder.up, holder, up = true, allowed = position > 0)
        bindMoveButton(holder.down, holder, up = false, allowed = position < count - 1)
        holder.upActionId = rebindAction(
            holder,
            holder.upActionId,
            "Переместить вверх",
            allowed = position > 0,
            up = true
        )
        holder.downActionId = rebindAction(
            holder,
            holder.downActionId,
            "Переместить вниз",
            allowed = position < count - 1,
            up = false
        )
    }

    private fun bindMoveButton(
        button: TextView,
        holder: Holder,
        up: Boolean,
        allowed: Boolean
    ) {
        button.isEnabled = allowed
        // Disallowed buttons are dimmed to 30% opacity and lose their click listener.
        button.alpha = if (allowed) 1f else 0.3f
        button.setOnClickListener(
            if (allowed) View.OnClickListener { move(holder, up) } else null
        )
    }

    /**
     * Returns the id of the newly added accessibility action, or NO_POSITION when the move is not
     * allowed, after removing the action recorded under previousId. The holder stores this id so
     * that a recycled row bound at a list edge drops the action it no longer supports.
     */
    private fun rebindAction(
        holder: Holder,
        previousId: Int,
        label: String,
        allowed: Boolean,
        up: Boolean
    ): Int {
        if (!allowed) {
            if (previousId != RecyclerView.NO_POSITION) {
                ViewCompat.removeAccessibilityAction(holder.itemView, previousId)
            }
            return RecyclerView.NO_POSITION
        }
        return ViewCompat.addAccessibilityAction(
            holder.itemView,
            label
        ) { _, _ -> move(holder, up) }
    }

    /**
     * Returns false when the holder has no adapter position or the target falls outside the list,
     * for example moving up from row 0 gives -1. The result also serves as the accessibility
     * action's handled flag.
     */
    private fun move(holder: Holder, up: Boolean): Boolean {
        val from = holder.adapterPosition
        if (from == RecyclerView.NO_POSITION) return false
        val to = if (up) from - 1 else from + 1
        if (to !in 0 until draft.providersOf(kind).size) return false
        draft.moveProvider(kind, from, to)
        notifyDataSetChanged()
        onChanged()
        return true
    }

    /**
     * Custom providers show a fixed prefix plus their custom value, which is empty when null.
     * Other providers show their id with the first character upper-cased, so "abc" becomes "Abc".
     */
    private fun labelOf(ref: EndpointDnsSettings.ProviderRef): String =
        if (ref.isCustom) "Свой резолвер · ${ref.custom.orEmpty()}"
        else ref.id.replaceFirstChar { it.uppercase() }

    fun attachDragTo(list: RecyclerView) {
        // Only vertical drag directions are enabled, and the swipe directions are 0, so onSwiped
        // is never reached.
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            override fun onMove(
                rv: RecyclerView, vh: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val from = vh.adapterPosition
                val to = target.adapterPosition
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                // onMove can fire once for each row crossed, so the draft moves one step at a time
                // and onChanged fires on every step.
                draft.moveProvider(kind, from, to)
                // Single-item move notification; the full rebind happens on clearView.
                notifyItemMoved(from, to)
                onChanged()
                return true
            }
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) { /* no swipe */ }

            /**
             * Called after the user releases the item. Run the full rebind
             * here, once the drag is over.
             */
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                // Defer one tick so any pending RecyclerView layout pass
                // goes through before we touch the binding state.
                rv.post { notifyDataSetChanged() }
            }

            // A long press anywhere on the row starts a drag, and the handle view only receives a
            // tag.
            override fun isLongPressDragEnabled(): Boolean = true
        }
        dragCallback = callback
        ItemTouchHelper(callback).attachToRecyclerView(list)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_provider_name)
        val enabled: Switch = view.findViewById(R.id.switch_provider_enabled)
        val handle: TextView = view.findViewById(R.id.tv_provider_drag_handle)
        val up: TextView = view.findViewById(R.id.btn_provider_up)
        val down: TextView = view.findViewById(R.id.btn_provider_down)
        val remove: TextView = view.findViewById(R.id.tv_provider_remove)
        /**
         * Ids of the accessibility actions currently registered on itemView, or NO_POSITION when
         * none is registered.
         */
        var upActionId: Int = RecyclerView.NO_POSITION
        var downActionId: Int = RecyclerView.NO_POSITION
    }

    private companion object {
        const val ACTION_UP = "Переместить вверх"
        const val ACTION_DOWN = "Переместить вниз"
    }
}

/*
 * Shows config groups and their servers as one flat RecyclerView list, picking a group holder or a
 * server holder for each item type. Callers push state through submitList, setConnected,
 * setTestState, updateServerPing and setProfileSnapshot, which update adapter fields or the items
 * themselves and then notify the affected rows. Binding reads that state: a group that carries a
 * server is drawn like a server row with a Connect button, while a group without one gets an
 * expand arrow, expiry text and Refresh. The touchscreen, row-tap and remote-focus flags decide
 * how taps, long presses and focus are wired on every bind.
 */
package com.drarano.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.drarano.R
import com.drarano.ThemeManager
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.parsing.AwgGeneration

/**
 * The exhaustive when returns null only for NOT_IN_DOMAIN, which lets rawConfigLabel fall back to
 * content markers.
 */
fun protocolLabelFor(generation: AwgGeneration): String? = when (generation) {
    AwgGeneration.PLAIN_WG     -> "WireGuard"
    AwgGeneration.AMNEZIA_V31  -> "Amnezia 3.1"
    AwgGeneration.AMNEZIA_V3   -> "Amnezia 3.0"
    AwgGeneration.AMNEZIA_LEGACY -> "Amnezia"
    // Вход не из домена AWG — бейдж протокола не рисуем.
    AwgGeneration.NOT_IN_DOMAIN -> null
}

/**
 * RecyclerView adapter for the flat list: parent groups (configs) and
 * server rows (subconfigs).
 *
 * Without a touchscreen a long press opens the row menu; with [rowClickOpensMenu]
 * a row tap opens it as well.
 */
class ConfigListAdapter(
    private val onConnect: (ListItem.Server) -> Unit,
    private val onDisconnect: () -> Unit,
    private val onToggleExpand: (ListItem.Group) -> Unit,
    private val onRefresh: (ListItem.Group) -> Unit,
    private val onLongPress: (View, ListItem.Server) -> Unit = { _, _ -> },
    private val onLongPressGroup: (View, ListItem.Group) -> Unit = { _, _ -> },
    private val rowClickOpensMenu: Boolean = true,
    private val remoteFocusPolicy: Boolean = false,
    internal val hasTouchscreen: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Rows in display order. submitList replaces the list as a whole, while setConnected and
    // updateServerPing change flags and pings on the item objects in place.
    private val items = mutableListOf<ListItem>()
    private var connectedEntryId: Long? = null
    // Group highlighted as connected when the group has no direct server. setConnected compares
    // the old and new values to rebind only the groups whose highlight changes.
    private var connectedGroupEntryId: Long? = null
    // Whether any entry was connected at the last setConnected call. A flip of this value forces
    // every group row to rebind.
    private var hasActiveConnection: Boolean = false

    /**
     * Per-server test state, keyed by server entryId, for display on server rows.
     */
    private val testStates = mutableMapOf<Long, TestState>()

    /** True while a test is in progress. Used to grey/disable Connect + Refresh buttons. */
    var testInProgress: Boolean = false

    init {
        // Stable ids survive notifyDataSetChanged and group↔server swap at the same position.
        setHasStableIds(true)
    }

    // The low bit tells the two kinds apart, so a group and a server sharing a numeric id still
    // get distinct ids. For example, group id 5 gives 10 and server entryId 5 gives 11.
    override fun getItemId(position: Int): Long = when (val item = items[position]) {
        is ListItem.Group -> item.entry.id shl 1
        is ListItem.Server -> (item.entryId shl 1) or 1L
    }

    override fun getItemViewType(position: Int) =
        when (items[position]) {
            is ListItem.Group -> TYPE_GROUP
            is ListItem.Server -> TYPE_SERVER
        }

    override fun getItemCount() = items.size

    // Any view type other than TYPE_GROUP inflates the server layout, so the two types must stay
    // in step with getItemViewType.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_GROUP -> GroupVH(inf.inflate(R.layout.item_config_group, parent, false))
            else -> ServerVH(inf.inflate(R.layout.item_server, parent, false))
        }
    }

    // These casts hold only because onCreateViewHolder built the holder from the same position's
    // view type.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is ListItem.Group -> (holder as GroupVH).bind(item)
            is ListItem.Server -> (holder as ServerVH).bind(item)
        }
    }

    // Returns null for an out-of-range position instead of throwing.
    fun itemAt(position: Int): ListItem? = items.getOrNull(position)

    // ── Public API ──────────────────────────────────────────────────────────────

    // Profile names by id, used for the profile label on server rows.
    private var profileNames: Map<Long, String> = emptyMap()
    fun setProfileSnapshot(
        byId: Map<Long, String>,
        defaultName: String?,
    ) {
        // Server rows look up their group's profileId in this map, and an id missing from it hides
        // the profile label.
        profileNames = byId
        // Rebind every row — the profile label depends on this map.
        notifyDataSetChanged()
    }

    // Test states, pings already stored on the new items and the connection ids are not reset
    // here. Connected flags on the new items are taken as given until setConnected recomputes
    // them.
    fun submitList(newItems: List<ListItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /** Moves the item at [from] to [to] in the displayed list only and
     *  notifies RecyclerView that the row moved. */
    fun moveItemInDisplay(from: Int, to: Int) {
        // Indices outside the list are ignored silently, with no notify.
        if (from == to) return
        if (from in items.indices && to in items.indices) {
            // Remove-then-insert matches notifyItemMoved: moving from 0 to 2 in [A, B, C] gives
            // [B, C, A].
            items.add(to, items.removeAt(from))
            notifyItemMoved(from, to)
        }
    }

    /**
     * Update the test state for an individual server.
     * Shows the state (checkmark/X/timer) inline on the server row.
     */
    fun setTestState(entryId: Long, state: TestState) {
        // A new state overwrites the previous one for that entryId. Both server rows and
        // direct-server group rows read it on bind.
        testStates[entryId] = state
        // Rebind the affected row
        notifyEntryChanged(entryId)
    }

    /**
     * Clear all test states and the in-progress flag.
     */
    fun clearTestStates() {
        testStates.clear()
        // Writing testInProgress from outside triggers no rebind; here the full notify below makes
        // the reset reach every button.
        testInProgress = false
        notifyDataSetChanged()
    }

    /**
     * Find the row for the given entryId and rebind it.
     */
    private fun notifyEntryChanged(entryId: Long) {
        // Linear scan that notifies every row whose server matches, so duplicate entryIds all
        // refresh.
        for (i in items.indices) {
            when (val item = items[i]) {
                is ListItem.Server -> if (item.entryId == entryId) {
                    notifyItemChanged(i)
                }
                is ListItem.Group -> {
                    item.server?.let { srv ->
                        if (srv.entryId == entryId) {
                            notifyItemChanged(i)
                        }
                    }
                }
            }
        }
    }

    // Stores the ping on the item object, so it survives later rebinds. Negative values are kept
    // but hidden by the takeIf check in both bind methods.
    fun updateServerPing(entryId: Long, pingMs: Long) {
        for (i in items.indices) {
            when (val item = items[i]) {
                is ListItem.Server -> {
                    if (item.entryId == entryId) {
                        item.tcpPingMs = pingMs
                        notifyItemChanged(i)
                    }
                }
                is ListItem.Group -> {
                    item.server?.let { srv ->
                        if (srv.entryId == entryId) {
                            srv.tcpPingMs = pingMs
                            notifyItemChanged(i)  // Group row rebind
                        }
                    }
                }
            }
        }
    }

    // A null entryId means nothing is connected. For example, switching from server 7 to server 9
    // rebinds only those two rows, whereas disconnecting also flips activeChanged and rebinds
    // every group row.
    fun setConnected(entryId: Long?, groupEntryId: Long? = null) {
        val active = entryId != null
        // When a connection starts or ends, every group row needs a rebind (button state).
        val activeChanged = active != hasActiveConnection
        hasActiveConnection = active
        // Captured before the overwrite so the group that loses its highlight can still be found
        // in the loop.
        val oldGroupEntryId = connectedGroupEntryId
        connectedEntryId = entryId
        connectedGroupEntryId = groupEntryId
        for (i in items.indices) {
            when (val item = items[i]) {
                is ListItem.Server -> {
                    val was = item.connected
                    // Recomputed for every server from entryId alone, so a row that was connected
                    // before clears itself.
                    item.connected = entryId != null && item.entryId == entryId
                    if (item.connected != was) notifyItemChanged(i)
                }
                is ListItem.Group -> {
                    val srv = item.server
                    if (srv != null) {
                        val was = srv.connected
                        srv.connected = entryId != null && srv.entryId == entryId
                        if (srv.connected != was || activeChanged) notifyItemChanged(i)  // Group row rebind
                    } else {
                        // Groups without a direct server are rebound when they gain or lose the
                        // highlight, or when the connection as a whole starts or stops.
                        val wasGroup = oldGroupEntryId != null && item.entry.id == oldGroupEntryId
                        val isGroup = groupEntryId != null && item.entry.id == groupEntryId
                        if (activeChanged || wasGroup != isGroup) notifyItemChanged(i)
                    }
                }
            }
        }
    }

    // ── ViewHolders ─────────────────────────────────────────────────────────────

    inner class GroupVH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Holders are recycled between both group modes, so each branch of bind must reset every
         * view it can change.
         */
        private val tvName: TextView = v.findViewById(R.id.tv_group_name)
        private val tvEngine: TextView = v.findViewById(R.id.tv_group_engine)
        private val tvAlive: TextView = v.findViewById(R.id.tv_group_alive)
        private val tvArrow: TextView = v.findViewById(R.id.tv_expand_arrow)
        private val btnConnect: Button = v.findViewById(R.id.btn_group_connect)
        private val btnRefresh: ImageButton = v.findViewById(R.id.btn_refresh)
        // Background accent bar (shown on connected group to draw attention).
        private val accentBar: View = v.findViewById(R.id.view_group_accent)
        // Default button colors, restored when the button is not dimmed
        private val defaultBtnTint = btnConnect.backgroundTintList
        /**
         * Captured once from the inflated layout, so the not-connected branch can undo the dimmed
         * tint on a recycled holder.
         */
        private val defaultBtnTextColor = btnConnect.currentTextColor

        /**
         * Two modes, chosen by whether the group carries a server. With a server, the row works
         * like a server row with Connect or Disconnect. Without one, it shows the arrow, expiry
         * text and Refresh.
         */
        fun bind(item: ListItem.Group) {
            tvName.text = item.entry.name

            // Protocol label; hidden when empty
            val protocolLabel = protocolLabelForEntry(item.entry)
            tvEngine.text = protocolLabel
            // An empty label, for example from a subscription or an unknown URI scheme, hides the
            // view instead of leaving a blank gap.
            tvEngine.visibility = if (protocolLabel.isNotEmpty()) View.VISIBLE else View.GONE

            if (item.server != null) {
                // Direct-server case: hide arrow, show Connect/Disconnect button
                tvArrow.visibility = View.GONE
                btnConnect.visibility = View.VISIBLE
                btnRefresh.visibility = View.GONE
                // A holder last bound in arrow mode may still hold the widened arrow delegate, so
                // it is dropped here.
                clearArrowTouchTarget(itemView)

                // Show test state for the server (same as ServerVH)
                val state = testStates[item.server.entryId]
                // A test state takes precedence over the stored isAlive and hasHistory results.
                if (state != null) {
                    tvAlive.visibility = View.VISIBLE
                    when (state) {
                        TestState.PENDING -> {
                            tvAlive.text = "— В очереди"
                            tvAlive.setTextColor(
                                ThemeManager.color(itemView.context, R.attr.shimmerTextTertiary)
                            )
                        }
                        TestState.TESTING -> {
                            tvAlive.text = "⏳ Проверка…"
                            tvAlive.setTextColor(
                                ThemeManager.color(itemView.context, R.attr.shimmerAccent)
                            )
                        }
                        TestState.PASS -> {
                            tvAlive.text = "✓ Доступен"
                            tvAlive.setTextColor(
                                ThemeManager.color(itemView.context, R.attr.shimmerConnected)
                            )
                        }
                        TestState.FAIL -> {
                            tvAlive.text = "✗ Недоступен"
                            tvAlive.setTextColor(
                                ThemeManager.color(itemView.context, R.attr.shimmerError)
                            )
                        }
                    }
                } else if (item.server.isAlive) {
                    tvAlive.text = "● Доступен"
                    tvAlive.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerConnected)
                    )
                    tvAlive.visibility = View.VISIBLE
                } else if (item.server.hasHistory) {
                    // Unreachable according to earlier results
                    tvAlive.text = "● Недоступен"
                    tvAlive.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerError)
                    )
                    tvAlive.visibility = View.VISIBLE
                } else {
                    tvAlive.visibility = View.GONE
                }
                // The ping stored by updateServerPing follows the state text.
                item.server.tcpPingMs?.takeIf { it >= 0 }?.let {
                    // For example, "✓ Доступен" with a ping of 42 becomes "✓ Доступен · 42 мс". If
                    // the state text was hidden, only "42 мс" is shown, and the view is made
                    // visible.
                    tvAlive.text = if (tvAlive.visibility == View.VISIBLE) "${tvAlive.text} · $it мс" else "$it мс"
                    tvAlive.visibility = View.VISIBLE
                }

                // Visual state: accent bar + text color
                val isConnected = item.server.connected
                // Connected rows get the accent bar, a tinted background and a bold name, all of
                // which the else branch reverts.
                if (isConnected) {
                    accentBar.visibility = View.VISIBLE
                    itemView.setBackgroundColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerConnectedRowBg)
                    )
                    // Bold name
                    tvName.setTypeface(null, Typeface.BOLD)
                    tvName.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerConnectedRowText)
                    )
                    btnConnect.text = "ВЫКЛ"
                    // Disable Disconnect while a test is running
                    btnConnect.isEnabled = !testInProgress
                    btnConnect.backgroundTintList = ColorStateList.valueOf(
                        ThemeManager.color(itemView.context, R.attr.shimmerConnected)
                    )
                    btnConnect.setTextColor(
                        ThemeManager.color(
                            itemView.context,
                            R.attr.shimmerToolbarText
                        )
                    )
                    // During a test the listener from an earlier bind stays attached, but the
                    // disabled button does not deliver clicks.
                    if (!testInProgress) {
                        btnConnect.setOnClickListener { onDisconnect() }
                    }
                } else {
                    accentBar.visibility = View.GONE
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                    tvName.setTypeface(null, Typeface.NORMAL)
                    tvName.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerTextPrimary)
                    )
                    btnConnect.text = "ВКЛ"
                    // Disabled and dimmed with the divider color during a test; otherwise the tint
                    // and text color captured at construction come back.
                    btnConnect.isEnabled = !testInProgress
                    // Dimmed styling when test is in progress
                    btnConnect.backgroundTintList = if (testInProgress) {
                        ColorStateList.valueOf(
                            ThemeManager.color(itemView.context, R.attr.shimmerDivider)
                        )
                    } else defaultBtnTint
                    btnConnect.setTextColor(
                        if (testInProgress) {
                            ThemeManager.color(itemView.context, R.attr.shimmerTextTertiary)
                        } else defaultBtnTextColor
                    )
                    // Disable Connect while a test is running
                    if (!testInProgress) {
                        btnConnect.setOnClickListener { onConnect(item.server) }
                    }
                }
                // Row input: long press and, if enabled, row tap open the server menu.
                applyRowInputMode(itemView)
                // applyRowInputMode runs before the click listener is set, because without
                // rowClickOpensMenu it clears the row's listener and clickability.
                applyLongPressMode(itemView) { onLongPress(itemView, item.server) }
                if (rowClickOpensMenu) {
                    // The tap reuses the long-press callback, so a tap and a long press open the
                    // same server menu.
                    itemView.setOnClickListener { onLongPress(itemView, item.server) }
                }
            } else {
                // Subscription or multi-server raw config — show arrow + Refresh
                tvArrow.visibility = View.VISIBLE
                btnConnect.visibility = View.GONE
                btnRefresh.visibility = View.VISIBLE
                // Only the arrow glyph reflects the expanded flag; expanding itself is left to the
                // onToggleExpand callback.
                tvArrow.text = if (item.expanded) "▼" else "▶"

                // Expiry info for subscription/raw-config parents
                val days = remainingDays(item.entry.expiresAt)
                // A null day count means no expiry, or an invalid one, and the text is hidden.
                if (days != null) {
                    tvAlive.visibility = View.VISIBLE
                    tvAlive.text = formatDaysLeft(days)
                    // For example, 2 days gives the accent color, while 0 ("Истекает сегодня") or
                    // any negative count gives the error color.
                    val colorRes = when {
                        days <= 0 -> R.color.shimmer_error
                        days <= 3 -> R.color.shimmer_accent
                        else -> R.color.shimmer_text_tertiary
                    }
                    tvAlive.setTextColor(ContextCompat.getColor(itemView.context, colorRes))
                } else {
                    tvAlive.visibility = View.GONE
                }

                // Refresh button for groups — disabled + dimmed while a test is running
                btnRefresh.isEnabled = !testInProgress
                // Refresh is dimmed by alpha, unlike Connect, which is dimmed by a tint change.
                btnRefresh.alpha = if (testInProgress) 0.3f else 1.0f

                // Group-level connected-state highlight
                val connectedGroup = connectedGroupEntryId != null && connectedGroupEntryId == item.entry.id
                // In arrow mode the highlight comes from connectedGroupEntryId, not from a
                // server's connected flag.
                if (connectedGroup) {
                    accentBar.visibility = View.VISIBLE
                    itemView.setBackgroundColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerConnectedRowBg)
                    )
                    tvName.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerConnectedRowText)
                    )
                } else {
                    accentBar.visibility = View.GONE
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                    tvName.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerTextPrimary)
                    )
                }
                // Always normal weight here, which undoes the bold name a direct-server bind may
                // have left on a recycled holder.
                tvName.setTypeface(null, Typeface.NORMAL)

                // Wiring
                applyHeaderFocus(itemView, btnRefresh)
                // applyHeaderFocus sets its own descendant focusability, and arrow mode never
                // calls applyRowInputMode.
                applyArrowTouchTarget(itemView, tvArrow, item)
                if (rowClickOpensMenu) {
                    // With rowClickOpensMenu a tap opens the group menu, and expanding is left to
                    // the arrow; otherwise a tap on the row expands or collapses it.
                    itemView.setOnClickListener { onLongPressGroup(itemView, item) }
                } else {
                    itemView.setOnClickListener { onToggleExpand(item) }
                }
                itemView.isClickable = true
                btnRefresh.setOnClickListener { onRefresh(item) }
                applyLongPressMode(itemView) { onLongPressGroup(itemView, item) }
            }
        }
    }

    inner class ServerVH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Unlike the group holder, tvAlive is never hidden here; an empty text stands in for no
         * status.
         */
        private val tvName: TextView = v.findViewById(R.id.tv_server_name)
        private val tvAlive: TextView = v.findViewById(R.id.tv_server_alive)
        // Profile label, shown when the group's profile name is known.
        private val tvProfile: TextView = v.findViewById(R.id.tv_server_profile)
        private val btnConnect: Button = v.findViewById(R.id.btn_server_connect)
        // Active accent bar (shown when row is connected) + row background.
        private val accentBar: View = v.findViewById(R.id.view_active_accent)
        // Default button colors, restored when the button is not dimmed
        private val defaultBtnTint = btnConnect.backgroundTintList
        /**
         * Captured once from the inflated layout, so the dimmed colors can be undone when the
         * holder is reused.
         */
        private val defaultBtnTextColor = btnConnect.currentTextColor

        /**
         * Sets only the text and color, because this holder never changes tvAlive's visibility.
         */
        fun bindTestState(ts: TestState) {
            when (ts) {
                TestState.PENDING -> {
                    tvAlive.text = "— В очереди"
                    tvAlive.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerTextTertiary)
                    )
                }
                TestState.TESTING -> {
                    tvAlive.text = "⏳ Проверка…"
                    tvAlive.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerAccent)
                    )
                }
                TestState.PASS -> {
                    tvAlive.text = "✓ Доступен"
                    tvAlive.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerConnected)
                    )
                }
                TestState.FAIL -> {
                    tvAlive.text = "✗ Недоступен"
                    tvAlive.setTextColor(
                        ThemeManager.color(itemView.context, R.attr.shimmerError)
                    )
                }
            }
        }

        /**
         * Status precedence: orphan warning first, then the live test state, then the stored alive
         * result, then the stored failure history, and otherwise empty text.
         */
        fun bind(item: ListItem.Server) {
            tvName.text = item.name
            val groupProfileId = item.groupEntry.profileId
            // The profile name comes from the group's profileId looked up in the map stored by
            // setProfileSnapshot.
            val profileNameAll = if (groupProfileId != null) profileNames[groupProfileId] else null
            if (profileNameAll != null) {
                tvProfile.text = "Профиль: $profileNameAll"
                tvProfile.visibility = View.VISIBLE
            } else {
                tvProfile.visibility = View.GONE
            }
            if (item.orphan) {
                tvAlive.text = "⚠ Удалён в подписке"
                tvAlive.setTextColor(
                    ThemeManager.color(itemView.context, R.attr.shimmerError)
                )
            } else if (testStates[item.entryId] != null) {
                // Show test state (pending/passed/failed/testing) inline
                val ts = testStates[item.entryId]!!
                // Safe to unwrap here because the branch condition just read the same key as
                // non-null, and all of this runs on one thread.
                bindTestState(ts)
            } else if (item.isAlive) {
                tvAlive.text = "● Доступен"
                tvAlive.setTextColor(
                    ThemeManager.color(itemView.context, R.attr.shimmerConnected)
                )
            } else if (item.hasHistory) {
                // Unreachable according to earlier results
                tvAlive.text = "● Недоступен"
                tvAlive.setTextColor(
                    ThemeManager.color(itemView.context, R.attr.shimmerError)
                )
            } else {
                tvAlive.text = ""
            }
            // The ping stored by updateServerPing follows the state text.
            item.tcpPingMs?.takeIf { it >= 0 }?.let {
                // For example, an empty status with a ping of 42 shows "42 мс", while "● Доступен"
                // becomes "● Доступен · 42 мс".
                tvAlive.text = if (tvAlive.text.isNullOrEmpty()) "$it мс" else "${tvAlive.text} · $it мс"
            }

            // Visual state: accent bar + text color + disconnect styling
            if (item.connected) {
                // Mirrors the group holder's direct-server branch, so the two must be kept in step
                // when either changes.
                accentBar.visibility = View.VISIBLE
                itemView.setBackgroundColor(
                    ThemeManager.color(itemView.context, R.attr.shimmerConnectedRowBg)
                )
                tvName.setTypeface(null, Typeface.BOLD)
                tvName.setTextColor(
                    ThemeManager.color(itemView.context, R.attr.shimmerConnectedRowText)
                )
                btnConnect.text = "ВЫКЛ"
                // Disabled while a test is in progress
                btnConnect.isEnabled = !testInProgress
                btnConnect.backgroundTintList = ColorStateList.valueOf(
                    ThemeManager.color(itemView.context, R.attr.shimmerConnected)
                )
                btnConnect.setTextColor(
                    ThemeManager.color(
                        itemView.context,
                        R.attr.shimmerToolbarText
                    )
                )
                if (!testInProgress) {
                    btnConnect.setOnClickListener { onDisconnect() }
                }
            } else {
                accentBar.visibility = View.GONE
                itemView.setBackgroundColor(Color.TRANSPARENT)
                tvName.setTypeface(null, Typeface.NORMAL)
                tvName.setTextColor(
                    ThemeManager.color(itemView.context, R.attr.shimmerTextPrimary)
                )
                btnConnect.text = "ВКЛ"
                // The click listener is replaced only when no test runs, so a disabled button may
                // still hold an older listener.
                btnConnect.isEnabled = !testInProgress
                // Restore default; dim while a test is running
                btnConnect.backgroundTintList = if (testInProgress) {
                    ColorStateList.valueOf(
                        ThemeManager.color(itemView.context, R.attr.shimmerDivider)
                    )
                } else defaultBtnTint
                btnConnect.setTextColor(
                    if (testInProgress) {
                        ThemeManager.color(
                            itemView.context,
                            R.attr.shimmerTextTertiary
                        )
                    } else defaultBtnTextColor
                )
                if (!testInProgress) {
                    btnConnect.setOnClickListener { onConnect(item) }
                }
            }

            // Row input: long press and, if enabled, row tap open the server menu.
            applyLongPressMode(itemView) { onLongPress(itemView, item) }
            // Resets clickability and focusability on every bind, because holders are recycled
            // between flag states.
            applyRowInputMode(itemView)
            if (rowClickOpensMenu) {
                // Set after applyRowInputMode, since that call clears the listener when row taps
                // do not open the menu.
                itemView.setOnClickListener { onLongPress(itemView, item) }
            }
        }
    }

    companion object {
        /**
         * Distinct ints telling group rows from server rows in getItemViewType and
         * onCreateViewHolder.
         */
        private const val TYPE_GROUP = 0
        private const val TYPE_SERVER = 1

        /** Label from content markers, used when no [AwgGeneration] label is found. */
        internal fun legacyStorageLabel(raw: String): String {
            val content = raw.trimStart()
            // Checked in order, so content with both markers is labelled "Amnezia".
            return when {
                content.contains("amnezia-wg-option:") -> "Amnezia"
                content.contains("type: wireguard") -> "WireGuard"
                else -> ""
            }
        }

        /**
         * In dp; applyArrowTouchTarget converts it to pixels with the display density.
         */
        internal const val MIN_TOUCH_TARGET_DP = 48

        /** Раскрывает [arrow] rect до фактического размера tap-зоны [minSizePx], центрируя. */
        internal fun expandedArrowTarget(arrow: Rect, minSizePx: Int): Rect {
            // For example, a 21x30 arrow with a 48 px minimum gets extraW 27 and extraH 18. The
            // padding is left 13, right 14, top 9 and bottom 9, so an odd pixel goes right or
            // down. A side already larger than the minimum gets no padding.
            val extraW = (minSizePx - arrow.width()).coerceAtLeast(0)
            val extraH = (minSizePx - arrow.height()).coerceAtLeast(0)
            val padL = extraW / 2
            val padT = extraH / 2
            val padR = extraW - padL
            val padB = extraH - padT
            return Rect(arrow.left - padL, arrow.top - padT, arrow.right + padR, arrow.bottom + padB)
        }

        /** Protocol label for the group row (`tv_group_engine`), by content type:
         *  - `SINGLE_URL`: from the URI scheme
         *  - `RAW_CONFIG`: from [AwgGeneration], else from content markers
         *  - `SUBSCRIPTION`: empty
         */
        internal fun protocolLabelForEntry(entry: ConfigEntry): String = when (entry.type) {
            ConfigType.SUBSCRIPTION -> ""
            // Surrounding whitespace is trimmed first so the scheme prefix check can match.
            ConfigType.SINGLE_URL ->
                protocolFromUri(entry.rawContent.trim())
            ConfigType.RAW_CONFIG -> rawConfigLabel(entry.rawContent)
        }

        /**
         * AwgGeneration decides first; the marker scan runs only when it reports NOT_IN_DOMAIN.
         */
        private fun rawConfigLabel(raw: String): String =
            protocolLabelFor(AwgGeneration.of(raw))
                ?: legacyStorageLabel(raw)

        /** Protocol name by URI scheme; empty for other schemes. */
        private fun protocolFromUri(uri: String): String = when {
            uri.startsWith("vless://")     -> "VLESS"
            uri.startsWith("vmess://")     -> "VMess"
            uri.startsWith("ss://")        -> "Shadowsocks"
            uri.startsWith("trojan://")    -> "Trojan"
            uri.startsWith("hysteria2://") || uri.startsWith("hy2://") -> "Hysteria2"
            uri.startsWith("wireguard://") || uri.startsWith("wg://") -> "WireGuard"
            uri.startsWith("tt://")        -> "TrustTunnel"
            else -> ""
        }

    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    /**
     * Applies descendant focus and focusability for the row; without [rowClickOpensMenu]
     * the row itself is not clickable.
     */
    private fun applyRowInputMode(itemView: View) {
        // Runs on every bind, so a recycled row never keeps the focus mode of an older flag
        // setting.
        applyDescendantFocus(itemView)
        if (!rowClickOpensMenu) {
            itemView.setOnClickListener(null)
            itemView.isClickable = false
        }
        // Set whatever rowClickOpensMenu is, so only remoteFocusPolicy decides whether the row
        // itself takes focus.
        itemView.isFocusable = remoteFocusPolicy
    }

    // With remoteFocusPolicy, right from the row leads to btn_refresh and left from the button
    // leads to row_group_root. Otherwise both links are cleared to NO_ID so a recycled holder does
    // not keep them.
    private fun applyHeaderFocus(itemView: View, btnRefresh: View) {
        val row = itemView as? ViewGroup ?: return
        row.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        if (remoteFocusPolicy) {
            row.nextFocusRightId = R.id.btn_refresh
            btnRefresh.nextFocusLeftId = R.id.row_group_root
        } else {
            row.nextFocusRightId = View.NO_ID
            btnRefresh.nextFocusLeftId = View.NO_ID
        }
    }

    /**
     * Arrow tap toggles the group; on touch devices the arrow's touch area is widened
     * to at least [MIN_TOUCH_TARGET_DP] around [tvArrow].
     */
    private fun applyArrowTouchTarget(itemView: View, tvArrow: View, item: ListItem.Group) {
        // Rows that are not ViewGroups get no arrow listener and no delegate.
        val row = itemView as? ViewGroup ?: return
        tvArrow.setOnClickListener { onToggleExpand(item) }
        // Cleared first, so devices without a touchscreen and rebinds never keep an old delegate.
        row.touchDelegate = null
        if (!hasTouchscreen) return
        // Deferred to the row's message queue, so the arrow's rect is read after the pending
        // layout rather than during bind.
        row.post {
            // The holder may have been rebound to direct-server mode before this runs, which hides
            // the arrow, so no delegate is installed then.
            if (tvArrow.visibility != View.VISIBLE) {
                row.touchDelegate = null
                return@post
            }
            val arrowRect = Rect()
            tvArrow.getDrawingRect(arrowRect)
            // Converts the arrow's own drawing rect into row coordinates, the space TouchDelegate
            // expects.
            row.offsetDescendantRectToMyCoords(tvArrow, arrowRect)
            // For example, density 2.0 gives 96 px; toInt truncates a fractional result.
            val minPx = (MIN_TOUCH_TARGET_DP * row.resources.displayMetrics.density).toInt()
            row.touchDelegate = TouchDelegate(expandedArrowTarget(arrowRect, minPx), tvArrow)
        }
    }

    private fun clearArrowTouchTarget(itemView: View) {
        (itemView as? ViewGroup)?.touchDelegate = null
    }

    // On touch devices long press is turned off completely. Otherwise it opens the menu and
    // returns true, so the event is consumed.
    private fun applyLongPressMode(itemView: View, openMenu: () -> Unit) {
        if (hasTouchscreen) {
            itemView.setOnLongClickListener(null)
            itemView.isLongClickable = false
        } else {
            itemView.setOnLongClickListener { openMenu(); true }
        }
    }

    /**
     * With [remoteFocusPolicy] the row keeps focus itself (children blocked);
     * otherwise children may take focus after the row.
     */
    private fun applyDescendantFocus(itemView: View) {
        (itemView as? ViewGroup)?.let {
            // With children blocked, a remote's focus lands on the row and its buttons cannot be
            // reached.
            it.descendantFocusability = if (remoteFocusPolicy)
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            else
                ViewGroup.FOCUS_BEFORE_DESCENDANTS
        }
    }

    // Takes epoch seconds; zero or a negative value means no expiry, and null hides the text.
    private fun remainingDays(expiresAtSec: Long): Int? {
        if (expiresAtSec <= 0) return null
        val now = System.currentTimeMillis() / 1000
        val diff = expiresAtSec - now
        // Expiry more than a year in the past is treated as invalid and hidden.
        if (diff < -365L * 86400L) return null
        // Division truncates toward zero. For example, 2.5 days ahead gives 2, and half a day past
        // gives -43200 / 86400 = 0, still shown as "today"; 1.5 days past gives -1.
        return (diff / 86400).toInt()
    }

    // Negative counts read as expired and zero as today, so pluralDays only ever sees positive
    // numbers from here.
    private fun formatDaysLeft(days: Int): String = when {
        days < 0 -> "Истекла"
        days == 0 -> "Истекает сегодня"
        else -> "Осталось $days ${pluralDays(days)}"
    }

    // Russian plural forms: 1 and 21 give "день", 3 and 24 give "дня", while 5, 11, 14 and 112
    // give "дней". The 11..14 check comes first so 11 does not match the mod10 == 1 rule.
    private fun pluralDays(n: Int): String {
        val abs = Math.abs(n)
        val mod10 = abs % 10
        val mod100 = abs % 100
        return when {
            mod100 in 11..14 -> "дней"
            mod10 == 1 -> "день"
            mod10 in 2..4 -> "дня"
            else -> "дней"
        }
    }
}

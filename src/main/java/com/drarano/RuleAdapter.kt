/*
 * Shows a list of network rules as rows built in code, not inflated from XML; each row has a
 * summary text that stretches and three glyph buttons for move up, move down and delete. The
 * adapter only renders and forwards taps: it never changes items itself, and every callback gets
 * an adapter position. Callers make the change, and RecyclerView shows it only after one of the
 * adapter's notify methods is called.
 */
package com.drarano

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drarano.db.profile.NetworkRule
import com.drarano.db.profile.NetworkRuleKind

/**
 * connectionName turns a rule's connectionId into display text and is called again on every bind.
 */
class RuleAdapter(
    private val items: List<NetworkRule>,
    private val connectionName: (Long) -> String,
    private val onClick: (position: Int) -> Unit,
    private val onMoveUp: (position: Int) -> Unit,
    private val onMoveDown: (position: Int) -> Unit,
    private val onDelete: (position: Int) -> Unit,
) : RecyclerView.Adapter<RuleAdapter.VH>() {

    class VH(view: View,
             val summary: TextView,
             val up: TextView,
             val down: TextView,
             val delete: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setPadding(dp(ctx, 8), dp(ctx, 12), dp(ctx, 8), dp(ctx, 12))
            // The theme's selectableItemBackground gives the row its touch feedback. The drawable
            // is read before recycle(), and the finally block returns the TypedArray even if
            // getDrawable throws.
            val typed = ctx.theme.obtainStyledAttributes(
                intArrayOf(android.R.attr.selectableItemBackground)
            )
            background = try { typed.getDrawable(0) } finally { typed.recycle() }
            isClickable = true
            isFocusable = true
        }
        val summary = TextView(ctx).apply {
            id = R.id.tv_summary
            // A width of 0 with weight 1 gives the summary all the width the three buttons leave,
            // so the buttons sit at the row's right end.
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
            )
            textSize = 14f
            val tv = TypedValue()
            // With resolveRefs set to true, references are followed, so tv.data holds the final
            // colour value passed to setTextColor.
            ctx.theme.resolveAttribute(R.attr.shimmerTextPrimary, tv, true)
            setTextColor(tv.data)
        }
        val up = TextView(ctx).apply {
            id = R.id.btn_up
            text = "▲"
            textSize = 14f
            setPadding(dp(ctx, 8), 0, dp(ctx, 8), 0)
            isClickable = true
            isFocusable = true
        }
        val down = TextView(ctx).apply {
            id = R.id.btn_down
            text = "▼"
            textSize = 14f
            setPadding(dp(ctx, 8), 0, dp(ctx, 8), 0)
            isClickable = true
            isFocusable = true
        }
        val delete = TextView(ctx).apply {
            id = R.id.btn_delete
            text = "✕"
            textSize = 16f
            setPadding(dp(ctx, 8), 0, dp(ctx, 8), 0)
            isClickable = true
            isFocusable = true
        }
        row.addView(summary)
        row.addView(up)
        row.addView(down)
        row.addView(delete)
        return VH(row, summary, up, down, delete)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val rule = items[position]
        // Only the SSID and carrier kinds show matchValue; the two "any" kinds ignore it.
        val matchLabel = when (rule.kind) {
            NetworkRuleKind.ANY_WIFI -> "Любой Wi-Fi"
            NetworkRuleKind.WIFI_SSID -> "Wi-Fi: ${rule.matchValue}"
            NetworkRuleKind.ANY_CELLULAR -> "Любая сотовая"
            NetworkRuleKind.CELLULAR_CARRIER -> "Оператор: ${rule.matchValue}"
        }
        holder.summary.text = "$matchLabel  →  ${connectionName(rule.connectionId)}"
        // Each listener keeps the position it was bound with, so a tap reports that index until
        // the row is bound again.
        holder.itemView.setOnClickListener { onClick(position) }
        holder.up.setOnClickListener { onMoveUp(position) }
        holder.down.setOnClickListener { onMoveDown(position) }
        holder.delete.setOnClickListener { onDelete(position) }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The result is truncated, not rounded: 12 dp at density 2.75 gives 33, and 8 dp at density
     * 1.33 gives 10.64, stored as 10.
     */
    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()
}

package com.drarano.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.drarano.R
import com.drarano.ThemeManager
import com.drarano.TunVpnService
import com.drarano.db.SettingsStore
import kotlinx.coroutines.runBlocking

/**
 * Data source for the widget's list. Reads rows synchronously on the binder
 * worker thread; renders RemoteViews per row. The row of the running entry is
 * flagged with shimmerConnectedRowBg.
 */
internal class ShimmerWidgetFactory(
    private val ctx: Context,
    private val placementId: Int,
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Written on the binder thread and read by getCount and getViewAt, so each call sees one whole
     * list.
     */
    @Volatile private var rows: List<WidgetCompositionStamp.Row> = emptyList()

    @Volatile private var colName: Int = 0
    @Volatile private var colSub: Int = 0
    @Volatile private var colCheck: Int = 0
    @Volatile private var colActiveBg: Int = 0

    override fun onCreate() {}

    override fun onDataSetChanged() {
        // Resolve themed colors on the calling binder thread.
        val themedCtx = ContextThemeWrapper(ctx, ThemeManager.resolveStyle(ctx))
        colName = ThemeManager.color(themedCtx, R.attr.shimmerTextPrimary)
        colSub = ThemeManager.color(themedCtx, R.attr.shimmerTextSecondary)
        colCheck = ThemeManager.color(themedCtx, R.attr.shimmerConnected)
        colActiveBg = ThemeManager.color(themedCtx, R.attr.shimmerConnectedRowBg)
        // Drop the stale stamp before rebuilding (see invalidateStamp), then
        // stamp again only after the rows below have been handed out.
        if (!invalidateStamp()) return
        // A failed read is swallowed into an empty list rather than thrown. The stamp below then
        // records that empty list.
        rows = runCatching {
            runBlocking { WidgetComposition.rows(ctx) }
        }.getOrElse { emptyList() }
        stampWhatIsNowHandedOut()
    }

    /** Clears this placement's stored composition stamp; false means the caller
     *  must not rebuild. Placement 0 has no stamp and always rebuilds. */
    private fun invalidateStamp(): Boolean {
        if (placementId == 0) return true
        return SettingsStore.clearWidgetCompositionStamp(ctx, placementId)
    }

    private fun stampWhatIsNowHandedOut() {
        if (placementId == 0) return
        // A failed stamp write is dropped. The rows are handed out regardless.
        runCatching {
            SettingsStore.setWidgetCompositionStamp(ctx, placementId, WidgetCompositionStamp.of(rows))
        }
    }

    override fun onDestroy() { rows = emptyList() }
    override fun getCount(): Int = rows.size

    override fun getViewAt(position: Int): RemoteViews {
        val rv = RemoteViews(ctx.packageName, R.layout.widget_item)
        // A position past the end yields a blank item instead of throwing.
        val row = rows.getOrNull(position) ?: return rv
        // The running state is read at render time, not in onDataSetChanged. Only the check and
        // background depend on it.
        val isActive = TunVpnService.isRunning() && row.id == TunVpnService.runningEntryId
        rv.setTextViewText(R.id.widget_item_name, row.name)
        rv.setTextViewText(R.id.widget_item_sub, row.sub)
        // INVISIBLE keeps the check's space, so text never shifts between rows.
        rv.setViewVisibility(R.id.widget_item_check, if (isActive) View.VISIBLE else View.INVISIBLE)
        // colors were resolved once per dataSetChanged on the binder thread.
        rv.setTextColor(R.id.widget_item_name, colName)
        rv.setTextColor(R.id.widget_item_sub, colSub)
        rv.setTextColor(R.id.widget_item_check, colCheck)
        // Inactive rows get TRANSPARENT explicitly, so every row's background comes from its own
        // isActive.
        rv.setInt(
            R.id.widget_item_root,
            "setBackgroundColor",
            if (isActive) colActiveBg else Color.TRANSPARENT,
        )
        rv.setOnClickFillInIntent(
            R.id.widget_item_root,
            Intent().putExtra("widget_entry_id", row.id),
        )
        return rv
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * hasStableIds relies on row ids. The position is used only when out of range.
     */
    override fun getItemId(position: Int): Long = rows.getOrNull(position)?.id ?: position.toLong()
    override fun hasStableIds(): Boolean = true
}

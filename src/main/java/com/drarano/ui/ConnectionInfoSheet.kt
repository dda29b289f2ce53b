/*
 * Shows a bottom sheet of live connection details that refreshes every REFRESH_MS while the view
 * is at least STARTED. Each tick reads TunVpnService.connectionInfo() off the main thread and
 * fills in a protocol label looked up by entry id. It then passes the result to
 * ConnectionInfoRows.of and draws the rows into one LinearLayout, reusing the existing row views.
 * A null snapshot shows the empty message and clears all rows.
 */
package com.drarano.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.drarano.R
import com.drarano.TunVpnService
import com.drarano.conninfo.ConnectionInfoRows
import com.drarano.conninfo.InfoRow
import com.drarano.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectionInfoSheet : BottomSheetDialogFragment() {

    private lateinit var rows: LinearLayout
    private lateinit var empty: TextView

    // Last resolved (entryId, protocol label) pair.
    private var protocolOf: Pair<Long, String>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.bottom_sheet_connection_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rows = view.findViewById(R.id.conninfo_rows)
        empty = view.findViewById(R.id.tv_conninfo_empty)

        viewLifecycleOwner.lifecycleScope.launch {
            // The loop is cancelled when the view drops below STARTED and restarts on return, so
            // polling stops while the sheet is not visible.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // protocolFor may query the database, so the snapshot is built on IO; render
                    // then runs back on the main dispatcher of lifecycleScope.
                    val snapshot = withContext(Dispatchers.IO) { snapshotRows() }
                    render(snapshot)
                    delay(REFRESH_MS)
                }
            }
        }
    }

    /**
     * Reads the live snapshot and (cached) protocol, then maps them to row content.
     */
    private suspend fun snapshotRows(): List<InfoRow>? {
        val base = TunVpnService.connectionInfo() ?: return null
        val proto = protocolFor(base.entryId)
        val info = base.copy(protocol = proto)
        return ConnectionInfoRows.of(info, System.currentTimeMillis())
    }

    // Cached so polling doesn't re-query the DB every tick for the same entry.
    private suspend fun protocolFor(entryId: Long): String? {
        // A negative id yields no protocol without touching the cache or the database.
        if (entryId < 0) return null
        // With the cache holding entry 5, a request for 5 returns the stored label. A request for
        // 6 falls through and replaces the cache on success.
        protocolOf?.takeIf { it.first == entryId }?.let { return it.second }
        val ctx = context?.applicationContext ?: return null
        // A failed query or a missing entry gives a null protocol and leaves the cache as it was,
        // so the next tick tries again.
        val entry = runCatching { AppDatabase.get(ctx).configDao().getById(entryId) }.getOrNull()
            ?: return null
        val proto = ConfigListAdapter.protocolLabelForEntry(entry)
        protocolOf = entryId to proto
        return proto
    }

    private fun render(shown: List<InfoRow>?) {
        empty.visibility = if (shown == null) View.VISIBLE else View.GONE
        val list = shown ?: emptyList()
        // Child count is matched to the list, e.g. 3 children and 5 rows inflates 2 more.
        while (rows.childCount > list.size) rows.removeViewAt(rows.childCount - 1)
        while (rows.childCount < list.size) {
            rows.addView(layoutInflater.inflate(R.layout.item_connection_info_row, rows, false))
        }
        // Update only TextView contents that actually changed — avoids gratuitous
        // invalidation / measure work every tick while the sheet is open.
        list.forEachIndexed { i, info ->
            val v = rows.getChildAt(i)
            v.findViewById<TextView>(R.id.tv_conninfo_label).setTextIfChanged(info.label)
            v.findViewById<TextView>(R.id.tv_conninfo_value).setTextIfChanged(info.value)
        }
    }

    private fun TextView.setTextIfChanged(value: String) {
        // text is a CharSequence, so it is compared as a String.
        if (text?.toString() != value) setText(value)
    }

    companion object {
        const val TAG = "ConnectionInfoSheet"
        private const val REFRESH_MS = 1_000L
        fun showOnce(fm: FragmentManager) {
            // The tag check stops a second sheet from opening, and isStateSaved avoids calling
            // show() after the state is saved, which would throw.
            if (fm.findFragmentByTag(TAG) == null && !fm.isStateSaved) {
                ConnectionInfoSheet().show(fm, TAG)
            }
        }
    }
}

package com.drarano

import androidx.lifecycle.lifecycleScope
import com.drarano.db.ConfigEntry
import com.drarano.ui.ListItem
import kotlinx.coroutines.launch

/**
 * Connects to the server, then rebuilds the list from the given entries.
 */
internal class AutoConnectAction(
    private val activity: MainActivity,
    private val server: ListItem.Server,
    private val entries: List<ConfigEntry>,
) : () -> Unit {
    override fun invoke() {
        activity.connectServer(server)
        // The rebuild runs after connectServer returns, and is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch { activity.rebuildFlatList(entries) }
    }
}

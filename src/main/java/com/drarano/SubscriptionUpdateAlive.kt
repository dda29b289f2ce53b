/*
 * Stores the connected flag through the config DAO under the server's entryId.
 */
package com.drarano

import com.drarano.ui.ListItem

suspend fun MainActivity.subscriptionUpdateAlive(server: ListItem.Server, connected: Boolean) {
    db.configDao().updateIsAlive(server.entryId, connected)
}

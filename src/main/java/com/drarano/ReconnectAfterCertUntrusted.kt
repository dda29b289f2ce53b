/*
 * Restarts the connection for a config id through AutoConnector, marked as a main-screen user
 * connect.
 */
package com.drarano

import com.drarano.engine.LiftSnapshotChoice

private suspend fun MainActivity.reconnectAfterCertUntrusted(id: Long) {
    AutoConnector.startById(
        this,
        id,
        AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.USER_CONNECT_MAIN_SCREEN),
        true,
    )
}

/*
 * Starts an auto-connect from a tile with no visible screen: the connect call runs on the IO
 * dispatcher, MainActivity is opened only when the result says consent is needed, and the activity
 * then finishes without any transition.
 */
package com.drarano

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.drarano.engine.LiftSnapshotChoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TileConnectActivity : Activity() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)

        // A restored instance finishes at once, so a recreated activity never starts a second
        // connect.
        if (savedInstanceState != null) {
            finishQuietly()
            return
        }

        // Only the application context goes into the IO work; a throw becomes a null result, which
        // just finishes.
        val appCtx = applicationContext
        scope.launch {
            val result = try {
                withContext(Dispatchers.IO) {
                    AutoConnector.start(appCtx, AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.USER_CONNECT_TILE))
                }
            } catch (e: Exception) {
                Log.w(TAG, "tile trampoline: auto-connect threw", e)
                null
            }
            Log.d(TAG, "tile trampoline: result=$result")
            if (result is AutoConnector.Result.NeedsConsent) {
                val intent = Intent(this@TileConnectActivity, MainActivity::class.java).apply {
                    action = "com.drarano.ACTION_AUTO_CONNECT"
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                startActivity(intent)
            }
            finishQuietly()
        }
    }

    override fun onDestroy() {
        // Cancels a connect still waiting for its result when the activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    private fun finishQuietly() {
        finish()
        overridePendingTransition(0, 0)
    }

    private companion object {
        const val TAG = "VpnTile"
    }
}

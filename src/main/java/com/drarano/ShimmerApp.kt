package com.drarano

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.work.Configuration
import com.drarano.db.AppDatabase
import com.drarano.db.AppProcess
import com.drarano.db.LiftedSecretsHistory
import com.drarano.db.appsplit.AppSplitProfileRepository
import com.drarano.db.profile.ProfileMigration
import com.drarano.engine.NetworkRulesEngine
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.runBlocking

/**
 * Process-wide [Application] holder.
 *
 * Exposes the app instance through [get], tracks live activities so
 * they can be recreated together, and re-applies the per-network rules
 * when connectivity changes.
 */
open class ShimmerApp : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this configuration (no manifest merger adds its initializer). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Lazy HandlerThread + Handler used by the network-rules watcher.
     * The background thread keeps `applyForCurrent` off the main thread.
     */
    private val rulesHandlerThread: HandlerThread by lazy {
        // The thread starts on the first scheduleRulesApply and is never quit, so it lasts as long
        // as the process.
        HandlerThread("shimmer-rules-watcher").apply { start() }
    }
    private val rulesDebouncer: Handler by lazy {
        Handler(rulesHandlerThread.looper)
    }
    /**
     * A single stored Runnable lets removeCallbacks match the pending post; a fresh lambda each
     * time would never be cancelled.
     */
    private val rulesApplyRunnable: Runnable = Runnable {
        // Exceptions are caught here so a failing apply is only logged and does not reach the
        // watcher thread's looper.
        try {
            NetworkRulesEngine.applyForCurrent(this)
        } catch (e: Exception) {
            Log.w("ShimmerApp", "applyForCurrent failed", e)
        }
    }

    /**
     * A weak reference to every alive Activity, so that
     * [recreateAllActivities] can `recreate()` them.
     */
    private val tracked: MutableList<WeakReference<Activity>> =
        Collections.synchronizedList(mutableListOf())

    override fun onCreate() {
        super.onCreate()
        // The instance is set before anything else, so get() is non-null in every process, child
        // ones included.
        instance = this
        // Lifted-secrets history migration runs in the main process only.
        if (AppProcess.isMain(this)) {
            // runCatching keeps a failed migration from aborting application startup.
            runCatching { LiftedSecretsHistory.migrateLegacy(this) }
                .onFailure { e ->
                    // Log only the exception class.
                    Log.w("ShimmerApp", "lifted history migration failed: ${e.javaClass.simpleName}")
                }
        } else {
            Log.i("ShimmerApp", "lifted history migration skipped: process ${AppProcess.kind(this).name.lowercase()}")
        }

        // Attach the diagnostic sanitizer store; runs in every process.
        DiagSanitizer.attachStore(this)

        // Child processes skip the rest of onCreate.
        if (!AppProcess.isMain(this)) {
            Log.i("ShimmerApp", "main-process duties skipped: process ${AppProcess.kind(this).name.lowercase()}")
            // Returning here means child processes never watch networks or track activities, so
            // recreateAllActivities finds nothing there.
            return
        }
        // This runs synchronously on the main thread, before the seeding thread and the network
        // watcher start.
        ProfileMigration.runIfNeeded(this)

        // Seed the app-split presets on a background daemon thread;
        // failures are swallowed.
        Thread {
            runCatching {
                val db = AppDatabase.get(applicationContext)
                val repo = AppSplitProfileRepository(db, db.appSplitProfileDao())
                // Blocking is acceptable on this dedicated thread; as a daemon it does not hold
                // the process open.
                runBlocking { repo.ensureSeeded(applicationContext) }
            }
        }.apply {
            isDaemon = true
            name = "app-split-seed"
            start()
        }

        // Re-apply the per-network rules whenever the network changes.
        registerNetworkRulesWatcher()
        SubscriptionRefreshWorker.enqueue(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                // Weak references keep this list from holding activities alive after they are
                // destroyed.
                tracked.add(WeakReference(a))
            }
            override fun onActivityDestroyed(a: Activity) {
                // Drop the destroyed activity and any cleared references.
                tracked.removeAll { it.get() === a || it.get() == null }
            }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
    }

    /**
     * Registers a network callback that schedules a debounced
     * applyForCurrent call on every network change.
     */
    private fun registerNetworkRulesWatcher() {
        // Without a ConnectivityManager, no watcher is registered and rules are never re-applied
        // on network changes.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = scheduleRulesApply()
            override fun onLost(network: Network) = scheduleRulesApply()
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) = scheduleRulesApply()
        }
        // NOT_VPN limits callbacks to non-VPN networks, so a VPN interface coming up or down does
        // not trigger a re-apply.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            cm.registerNetworkCallback(req, cb)
            // Also fire once at startup for the already-connected network.
            scheduleRulesApply()
        } catch (e: Exception) {
            Log.w("ShimmerApp", "registerNetworkCallback for rules failed", e)
        }
    }

    private fun scheduleRulesApply() {
        // Debounce: rapid callback bursts collapse to a single
        // applyForCurrent call ~1s later.
        rulesDebouncer.removeCallbacks(rulesApplyRunnable)
        // For example, callbacks at 0 ms, 300 ms and 800 ms give one apply at about 1800 ms.
        rulesDebouncer.postDelayed(rulesApplyRunnable, 1_000L)
    }

    /**
     * Recreates every tracked, non-finishing Activity except the
     * supplied [except].
     */
    fun recreateAllActivities(except: Activity? = null) {
        // Walk a snapshot taken under the synchronizedList lock.
        synchronized(tracked) {
            // mapNotNull skips references already cleared by the garbage collector.
            val live = tracked.toList().mapNotNull { it.get() }
            for (a in live) {
                if (a === except) continue
                if (a.isFinishing) continue
                // recreate() is posted to each activity's UI thread because this method may be
                // called from any thread.
                a.runOnUiThread { a.recreate() }
            }
        }
    }

    companion object {
        // Set from onCreate.
        @Volatile private var instance: ShimmerApp? = null

        /**
         * Returns the process-wide [ShimmerApp] instance, or `null`
         * before [onCreate] has fired.
         */
        fun get(): ShimmerApp? = instance
    }
}

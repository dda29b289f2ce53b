/*
 * Runs the VPN as a foreground service. A start intent is accepted only with a confirmed document
 * and a lift snapshot. It is then staged through LiftCoordinator, which picks the physical network
 * and resolves names, and handed to one mode thread where engines start and stop in order. A
 * successful start ends in afterEngineStart, which opens a ConnSession, a history row and the
 * probe loop; a failed one goes through failStart: tune, then failover, then a kill-switch hold,
 * then a stop. stopAll is the common teardown, and its keepAnchor and userWanted flags decide
 * whether the TUN descriptor, the engine binding and the live-lift intent survive. Automated
 * restarts carry a ticket with the automation generation, which every user action bumps, so they
 * yield to later user commands.
 */
package com.drarano

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.drarano.conninfo.ConnSession
import com.drarano.conninfo.ConnectionInfo
import com.drarano.conninfo.LiftIdentity
import com.drarano.conninfo.LiftPresentation
import com.drarano.conninfo.ShareListener
import com.drarano.conninfo.TrafficMeter
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.ConnectionHistory
import com.drarano.db.EndpointDnsSettings
import com.drarano.db.LiftedSecretsHistory
import com.drarano.db.SettingsStore
import com.drarano.db.appsplit.AppSplitResolver
import com.drarano.dnsresolve.AddressCache
import com.drarano.dnsresolve.DohDnsTransport
import com.drarano.dnsresolve.DotDnsTransport
import com.drarano.dnsresolve.FamilyRace
import com.drarano.dnsresolve.LiftCoordinator
import com.drarano.dnsresolve.LiftDocument
import com.drarano.dnsresolve.LiftNotice
import com.drarano.dnsresolve.LiftStage
import com.drarano.dnsresolve.LiftStageOutcome
import com.drarano.dnsresolve.PhysicalNetworkBinder
import com.drarano.dnsresolve.PlainDnsTransport
import com.drarano.dnsresolve.ResolverChain
import com.drarano.dnsresolve.StageResult
import com.drarano.dnsresolve.StageScheduler
import com.drarano.engine.DocumentCarrier
import com.drarano.engine.DocumentPair
import com.drarano.engine.DocumentReceipt
import com.drarano.engine.LiftLaunch
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.LiftSnapshotChoice
import com.drarano.engine.LiveLift
import com.drarano.engine.MihomoDocument
import com.drarano.engine.PreparedConfig
import com.drarano.engine.ShareProbe
import com.drarano.engine.ShareSuppression
import com.drarano.engine.ShareUnavailableDecision
import com.drarano.engine.ShareUnavailableFailure
import com.drarano.engine.SnapshotBuild
import com.drarano.engine.SnapshotRefused
import com.drarano.engine.StartFailureMessage
import com.drarano.engine.TunBuilder
import com.drarano.engine.TunReuse
import com.drarano.engine.TunSpec
import com.drarano.engine.WgImplObservation
import com.drarano.engine.buildMihomoDocument
import com.drarano.engine.engineStartFailedFields
import com.drarano.engine.raw.RawPrepState
import com.drarano.engine.startSingboxMode
import com.drarano.engine.startXrayMode
import com.drarano.guide.ProxyShareInfo
import com.drarano.masking.MaskingApplicability
import com.drarano.masking.MaskingStatusHolder
import com.drarano.masking.MaskingStatusReceiver
import com.drarano.tune.ExecutorTuneQueue
import com.drarano.tune.TuneClock
import com.drarano.tune.TuneCommand
import com.drarano.tune.TuneEvent
import com.drarano.tune.TuneLiftWork
import com.drarano.tune.TuneMessage
import com.drarano.tune.TuneStore
import com.drarano.tune.TuneWorkHost
import com.drarano.widget.ShimmerWidgetProvider
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The VPN service: takes the lift intents, stages the document through [LiftCoordinator], starts
 * the engine on the mode thread and supervises the connection until it stops. The engine cores
 * run in [EngineService] (`:engine`), sing-box in this process through libbox.
 */
class TunVpnService : VpnService(), PlatformInterface {

    /** Test SOCKS credentials of one lift; [TUNE_NO_TEST_CREDS] when there is no test listener. */
    data class TestCreds(val user: String, val pass: String, val effectiveSocksPort: Int) {
        // The pass is a live SOCKS5 secret.
        override fun toString(): String = "TestCreds(user=$user, pass=<set>, port=$effectiveSocksPort)"
    }

    /**
     * What a replayed start needs to confirm its document once the spooled files are gone: the
     * replay tag and the saved single document or pair.
     */
    class LiftReplayArtifact(val tag: String, val single: String?, val pair: DocumentPair?)

    /** An automated start; it may act only while no later user action has come in. */
    class AutomationTicket(val generation: Long, val origin: String)

    /**
     * The only origin publishStatus takes; its name goes into the status.published diagnostic
     * event.
     */
    enum class StatusOrigin { TUNE_PROGRESS }

    /** The mihomo rules observation owed once the start has succeeded. */
    data class MihomoRulesPending(val entryId: Long, val baseYaml: String, val rulesNotApplied: Boolean)

    /** The last status' extras the tile shows. */
    class StatusExtras(val lockdownWarning: String?, val caption: String?, val modeLabel: String?)

    /** A connect or disconnect held back while the tune work finishes. */
    class HeldCommand(val command: TuneCommand, val intent: Intent?)

    companion object {
        private const val TAG = "TunVpnService"

        /**
         * The three start actions differ only in which config-path extra startLift reads and which
         * engine it stages.
         */
        const val ACTION_START_XRAY = "com.drarano.START_XRAY_NOSOCKS"
        const val ACTION_START_SINGBOX = "com.drarano.START_SINGBOX"
        const val ACTION_START_MIHOMO = "com.drarano.START_MIHOMO_INPROC"
        /**
         * May carry a stop_origin extra; without it the origin is user, and the teardown reason
         * becomes stop_<origin>.
         */
        const val ACTION_STOP = "com.drarano.STOP"
        const val ACTION_RECONNECT = "com.drarano.RECONNECT"
        /**
         * Carries entry_id. startTune claims the foreground before it checks anything else.
         */
        const val ACTION_TUNE = "com.drarano.TUNE"
        /**
         * Handled directly by tuneHost.cancel, without the mode thread and without a foreground
         * claim.
         */
        const val ACTION_TUNE_CANCEL = "com.drarano.TUNE_CANCEL"

        /** Status broadcast, sent to this package only. */
        const val ACTION_STATUS = "com.drarano.STATUS"
        /**
         * Every status broadcast carries status, running and entry_id. Only publishTuneVerdict
         * adds the two tune verdict extras.
         */
        const val EXTRA_STATUS = "status"
        const val EXTRA_RUNNING = "running"
        const val EXTRA_ENTRY_ID = "entry_id"
        const val EXTRA_TUNE_VERDICT_NAME = "tune_verdict_name"
        const val EXTRA_TUNE_VERDICT_TEXT = "tune_verdict_text"

        /**
         * Set only on the intent replayLift sends. With the saved replayArtifact it lets
         * DocumentReceipt confirm the document after the spooled files have been consumed.
         */
        private const val EXTRA_REPLAY_TAG = "lift_replay_tag"
        private const val CHANNEL_ID = "shimmer_vpn"
        private const val NOTIFICATION_ID = 1
        /**
         * The longest time bindEngineService blocks its caller while waiting for the engine
         * service to connect.
         */
        private const val ENGINE_BIND_TIMEOUT_S = 10L
        /**
         * The grace period handed to ShareProbe when it checks whether the share address can be
         * bound.
         */
        private const val SHARE_RELEASE_GRACE_MS = 2_000L
        /**
         * One probe tick a minute. With DIAGNOSTIC_HOLD_S at 60, the hold armed on the first dead
         * tick lasts about one tick.
         */
        private const val PROBE_PERIOD_MS = 60_000L
        private const val DIAGNOSTIC_HOLD_S = 60
        /**
         * The probe counts only a received response code; the body is never read.
         */
        private const val PING_URL = "https://www.gstatic.com/generate_204"

        /**
         * Status texts shown to the user. lastStatus starts as STATUS_DISCONNECTED, and an idle
         * reconnect republishes whatever lastStatus holds.
         */
        private const val STATUS_CONNECTING = "Подключение…"
        private const val STATUS_CONNECTED = "Подключено"
        private const val STATUS_DISCONNECTED = "Отключено"
        private const val STATUS_RECONNECTING = "Переподключение…"

        /** No test listener: empty pair and port 0, so the mihomo test listener is not inserted. */
        val TUNE_NO_TEST_CREDS = TestCreds("", "", 0)

        /**
         * Set true only in afterEngineStart, and set false by beginEngineStart, stopAll and
         * onDestroy. The probe loop runs only while it stays true.
         */
        @Volatile
        private var running = false

        /**
         * Set in onCreate. Cleared in onDestroy only if it still points at this service, so a
         * newer instance is not erased.
         */
        @Volatile
        private var instance: TunVpnService? = null

        /** The entry the engine runs for; -1 = none. */
        @Volatile
        var runningEntryId: Long = -1L

        /**
         * Taken from the lift identity in afterEngineStart (not for tune work) or at tune
         * handover. When it is not blank it is also the notification title.
         */
        @Volatile
        var runningEntryName: String? = null

        /**
         * Recomputed on every broadcast, from the lockdown refusal or from the live presentation;
         * null when neither applies.
         */
        @Volatile
        var lastStatusExtras: StatusExtras? = null
            private set

        fun isRunning(): Boolean = running

        /** The running connection for the info sheet; null when nothing runs. */
        fun connectionInfo(): ConnectionInfo? = instance?.takeIf { running }?.liveConnectionInfo()

        /** The share presentation: the live lift's while one runs, else the settings preview. */
        fun livePresentation(ctx: Context): LiftPresentation =
            instance?.takeIf { running }?.presentation()
                ?: LiftPresentation.fromSettings(SettingsStore.shareSettings(ctx), ProxyShareInfo.lanIpv4())

        /** The bundled geoip-ru / geosite-ru rule sets of sing-box, extracted to filesDir. */
        fun extractSingboxRuAssetsStatic(ctx: Context): Pair<String?, String?> =
            Pair(extractAsset(ctx, "geoip-ru.srs")?.absolutePath, extractAsset(ctx, "geosite-ru.srs")?.absolutePath)

        /**
         * The running entry was deleted by a subscription refresh: it is put back as a standalone
         * row at the tail of the list, so the running connection keeps its entry.
         */
        suspend fun markOrphan(entry: ConfigEntry): Boolean {
            // Only the running entry of the live service qualifies; any other entry returns false
            // without touching the database.
            val svc = instance ?: return false
            if (!running || runningEntryId != entry.id) return false
            return runCatching {
                val dao = svc.db.configDao()
                // The tail is one past the largest manualOrder, or 1 when the list is empty. For
                // example, orders 3 and 7 give 8.
                val tail = (dao.getAll().maxOfOrNull { it.manualOrder } ?: 0) + 1
                // The copy keeps the entry's id, so the running connection's runningEntryId still
                // names a row; a null parentId detaches it from its group.
                dao.insert(entry.copy(parentId = null, manualOrder = tail))
                DiagLog.info("service.orphan_marked", "entry_id" to entry.id)
                true
            }.getOrElse {
                DiagLog.warn("service.orphan_failed", "entry_id" to entry.id, "err" to it.javaClass.simpleName)
                false
            }
        }

        /** `assets/[name]` copied to filesDir once; null when the APK has no such asset. */
        private fun extractAsset(ctx: Context, name: String): File? {
            val out = File(ctx.filesDir, name)
            // An existing non-empty file is used as it is; a missing or zero-length file is copied
            // again.
            if (out.exists() && out.length() > 0L) return out
            return try {
                ctx.assets.open(name).use { inp -> out.outputStream().use { inp.copyTo(it) } }
                out
            } catch (e: Exception) {
                Log.w(TAG, "asset $name not extracted: ${e.javaClass.simpleName}")
                // A partial copy is deleted, so the length check cannot later pass it off as
                // extracted.
                out.delete()
                null
            }
        }
    }

    // ---- state ------------------------------------------------------------------------------

    val db: AppDatabase get() = AppDatabase.get(this)

    /**
     * Here it is used to run reconnect on the main thread from the sing-box reload callback.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single handler thread. Every start, stop and revoke posted through postToMode runs here in
     * arrival order, so two engine starts never overlap.
     */
    private val modeThread = HandlerThread("vpn-mode").also { it.start() }
    private val modeHandler = Handler(modeThread.looper)
    /** Set in [onDestroy]: queued mode-thread work then does nothing; a start under way stops its core. */
    @Volatile private var destroyed = false
    /**
     * SupervisorJob, so one failed coroutine (relaunch, probe loop, auto start) does not cancel
     * the others. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Runs the staging on scope. Its isLifting flag is what onRevoke, onTaskRemoved and
     * systemStart check before acting.
     */
    private val liftCoordinator = LiftCoordinator(scope)
    /**
     * Holds the names a staged lift left unresolved while its completion runs;
     * handleResolveFailure takes them for the failure log.
     */
    private val runningLiftNames = RunningLiftNames()
    /**
     * The resolver used in staging: one transport per EndpointDnsSettings layer kind in a
     * ResolverChain, wrapped in FamilyRace, plus an AddressCache that lives as long as the
     * service.
     */
    private val stageScheduler = StageScheduler(
        FamilyRace(
            ResolverChain(
                mapOf(
                    EndpointDnsSettings.LayerKind.DOH to DohDnsTransport(),
                    EndpointDnsSettings.LayerKind.DOT to DotDnsTransport(),
                    EndpointDnsSettings.LayerKind.PLAIN to PlainDnsTransport(),
                ),
            ),
        ),
        AddressCache(),
    )
    private val tunePorts = TunePortsAdapter(this)
    /**
     * Lazy, so the thread exists only once tune work is queued; onDestroy shuts it down only if it
     * was created.
     */
    private val tuneExecutor = lazy { Executors.newSingleThreadScheduledExecutor() }
    /**
     * Built on first use. Its store reads the database, its clock is wall time, and its queue runs
     * on the single tune thread.
     */
    val tuneHost: TuneWorkHost by lazy {
        TuneWorkHost(
            tunePorts,
            TuneStore { AppDatabase.get(this) },
            object : TuneClock { override fun nowMs(): Long = System.currentTimeMillis() },
            ExecutorTuneQueue(tuneExecutor.value),
        )
    }
    /**
     * Action callbacks come back through onMachineAction. Events go in only through machine(),
     * which locks on this object.
     */
    private val stateMachine = ConnectionStateMachine { onMachineAction(it) }

    /**
     * Filled through bindEngineService's connection. stopCores uses it to stop the core, and
     * unbindEngine clears it.
     */
    @Volatile var engineService: IEngineService? = null
    private var engineConnection: EngineServiceConnection? = null
    /**
     * The libbox command server of the in-process sing-box core; stopCores closes it and clears
     * the field.
     */
    @Volatile var commandServer: CommandServer? = null
    private var logClient: CommandClient? = null
    /**
     * Libbox.setup runs once per service instance; the flag stays true after cores stop.
     */
    private var libboxReady = false

    /**
     * A duplicated descriptor of the last established TUN that outlives the core. It is reused
     * when the next spec matches, and it stays open under stopAll(keepAnchor = true) so that
     * traffic stays blocked. tunAnchorSpec is the spec it was built with.
     */
    private var tunAnchor: ParcelFileDescriptor? = null
    private var tunAnchorSpec: TunSpec? = null
    /**
     * Created on demand by ensureNetworkSelector and dropped when the anchor is released or the
     * service is destroyed.
     */
    private var selector: NetworkSelector? = null

    /**
     * The snapshot of the lift being started. afterEngineStart, the kill-switch checks,
     * tuneOnFailure and onRevoke read it.
     */
    @Volatile var pendingLiftSnapshot: LiftSnapshot? = null
    @Volatile var pendingLiftIdentity: LiftIdentity? = null
    @Volatile var liftShareSuppression: ShareSuppression? = null
    @Volatile var pendingHandshakeTag: String? = null
    @Volatile var pendingRulesNotApplied: Boolean = false
    @Volatile var pendingMihomoRules: MihomoRulesPending? = null
    /**
     * Both are reset at every engine start. handleEngineStartError asks the core for its WireGuard
     * implementation only when a declaration exists and its call was issued.
     */
    @Volatile var awgStartDeclared: WgImplObservation.Declared? = null
    @Volatile var awgStartCallIssued: Boolean = false
    /**
     * Copied into the session and given to the masking recovery decision; failoverToOff below only
     * asks for masking to be off.
     */
    @Volatile var appliedFailoverToOff: Boolean = false
    @Volatile var maskingStatusReceiver: MaskingStatusReceiver? = null
    /**
     * Cleared by every start that is not automated; set when the masking recovery falls back to
     * masking off.
     */
    @Volatile private var failoverToOff = false

    /** Masking switched off by the recovery after a degraded masking verdict. */
    val maskingFailoverToOff: Boolean get() = failoverToOff

    /**
     * Credentials of the current lift's test listener. stageLift records them as lifted secrets so
     * that logs redact them.
     */
    @Volatile var testSocksUser: String = ""
        private set
    @Volatile var testSocksPass: String = ""
        private set
    /**
     * A value of 0 means no test listener, which turns off the probe loop's ping.
     */
    @Volatile private var testSocksPort: Int = 0

    /**
     * The entry being started or last started. Unlike runningEntryId it is set before the engine
     * is up, so the failure paths read it.
     */
    @Volatile var currentEntryId: Long = -1L
    @Volatile private var currentEngine: String? = null
    /**
     * Name and liveness from the user start's intent; the tune path uses its work owner's values
     * instead.
     */
    @Volatile private var liftEntryName: String = ""
    @Volatile private var liftWasAlive: Boolean = false
    /**
     * A copy of the accepted start intent, kept so shareGate can replay it with sharing
     * suppressed.
     */
    @Volatile private var liftIntent: Intent? = null
    @Volatile private var replayArtifact: LiftReplayArtifact? = null
    @Volatile private var liftNotice: LiftNotice.Notice? = null
    /**
     * An entry whose lift waits for a network. onNetworkSettled relaunches it if nothing is
     * running; -1 means none.
     */
    @Volatile private var deferredEntryId: Long = -1L
    /**
     * The share port of the running core's unsuppressed listener, given to the share probe; null
     * when no share listener runs.
     */
    @Volatile private var heldSharePort: Int? = null
    /**
     * While true, the status extras show only the lockdown text. A user action or a successful
     * start clears it.
     */
    @Volatile private var refusedByLockdown = false
    @Volatile private var session: ConnSession? = null
    /**
     * The open connection-history row; -1 when there is none, so each row is closed at most once.
     */
    @Volatile private var historyId: Long = -1L
    @Volatile private var lastStatus: String = STATUS_DISCONNECTED
    /**
     * Gates updateNotification, so nothing is posted after stopForeground has removed the
     * notification.
     */
    @Volatile private var inForeground = false
    /**
     * stopAll passes it to stopSelf, which then stops only if no newer start command has arrived.
     */
    @Volatile private var lastStartId = 0

    /**
     * Bumped by every user action. A ticket holding an older value may no longer act.
     */
    @Volatile private var automationGeneration = 0L
    /**
     * Entries tried in the current failover chain, cleared by a user action. It is reached from
     * the main thread, the mode thread and coroutines, hence synchronized.
     */
    private val failoverTried = java.util.Collections.synchronizedSet(HashSet<Long>())
    /**
     * Bumped for each recovery hop (failover, masking off, doze escalation) and logged with it.
     */
    @Volatile var recoveryGeneration: Long = 0L
        private set
    /**
     * Set by noteRestartDispatched once a gated relaunch reports Started.
     */
    @Volatile var expectingRestart: Boolean = false
    @Volatile private var probeJob: Job? = null
    @Volatile private var recoveryJob: Job? = null
    /**
     * Doze escalations since the last good ping or stopV2Recovery. Together with the time since
     * the last one, it goes to DozeEscalation.
     */
    @Volatile private var escalationsUsed = 0
    @Volatile private var lastEscalationAt: Long? = null

    /**
     * acceptedStartSeq counts starts that got past the tune check in startLift. Tune work records
     * it when it begins, and a handover is skipped if the count has moved since.
     */
    @Volatile var tuneStartSeq: Int = 0
    @Volatile var acceptedStartSeq: Int = 0
        private set
    /**
     * Counts startForeground calls; tuneForegroundClaim and tuneStartId record the count and start
     * id under which tune work began.
     */
    @Volatile var foregroundClaims: Int = 0
        private set
    @Volatile var tuneForegroundClaim: Int = 0
        private set
    @Volatile var tuneStartId: Int = 0
        private set
    /**
     * At most one held command; a later connect or disconnect replaces an earlier one.
     */
    @Volatile private var held: HeldCommand? = null

    // ---- lifecycle --------------------------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        // Published first, so the companion accessors can see this service.
        instance = this
        DiagLog.init(this)
        // Notification channels exist only from API 26; earlier versions need none.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                ApiModelOutlines.newNotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Remembered for stopSelf(lastStartId) in stopAll.
        lastStartId = startId
        when (val action = intent?.action) {
            ACTION_START_XRAY -> startLift(intent, "xray")
            ACTION_START_SINGBOX -> startLift(intent, "singbox")
            ACTION_START_MIHOMO -> startLift(intent, "mihomo")
            // The origin becomes part of the teardown reason, for example stop_user.
            ACTION_STOP -> stopRequested(intent.getStringExtra("stop_origin") ?: "user")
            ACTION_RECONNECT -> {
                // Claimed before anything else, because a service started with
                // startForegroundService must call startForeground promptly.
                claimForeground(STATUS_RECONNECTING)
                reconnect()
            }
            ACTION_TUNE -> startTune(intent.getLongExtra("entry_id", -1L), startId)
            // Cancel goes straight to the tune host; no foreground claim is made for it.
            ACTION_TUNE_CANCEL -> tuneHost.cancel()
            else -> systemStart(action)
        }
        // START_STICKY: after a kill the system restarts the service with a null intent, which
        // lands in systemStart.
        return START_STICKY
    }

    override fun onRevoke() {
        // Phases in flight: the running lift and the one being staged; an unknown phase is null.
        val phases = buildList {
            if (running) add(session?.snapshot)
            if (liftCoordinator.isLifting) add(pendingLiftSnapshot)
        }
        val outcome = RevokeDecision.of(phases)
        DiagLog.warn("service.revoked", "outcome" to outcome.name, "phases" to phases.size)
        // Any outcome other than STOP leaves the tunnel and the staged lift as they are.
        if (outcome == RevokeDecision.Outcome.STOP) {
            liftCoordinator.cancel(LiftCoordinator.CancelSource.VPN_REVOKED)
            tuneHost.observe(TuneEvent.VpnRevoked)
            // The stop runs on the mode thread, after any start already queued there.
            postToMode("revoke") { stopAll(false, "vpn_revoked", status = "VPN отключён системой") }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Revives only when nothing runs or stages and the saved live lift says a connection was
        // intended.
        if (!running && !liftCoordinator.isLifting && LiveLift.load(this).intended) {
            // The ticket holds the current generation, so a user action before the auto start acts
            // makes it yield.
            val ticket = newAutomationTicket("task_removed")
            scope.launch { handleAutoStart(LiftSnapshotChoice.LiftEntry.TASK_REMOVED, this@TunVpnService, ticket) }
        }
    }

    override fun onDestroy() {
        // Set first, so mode-thread tasks still queued do nothing and a start finishing in
        // afterEngineStart stops its core.
        destroyed = true
        liftCoordinator.cancel(LiftCoordinator.CancelSource.SERVICE_DESTROYED)
        stopNetworkSelector()
        probeJob?.cancel()
        // The cores stop before the binding goes, so stop() can still reach the engine. The TUN
        // anchor is released after both.
        stopCores()
        unbindEngine()
        releaseTunAnchors()
        running = false
        runningEntryId = -1L
        // Only clears the companion pointer if no newer service instance has replaced it.
        if (instance === this) instance = null
        // Cancels the probe loop, relaunches and staging coroutines still running on scope.
        scope.cancel()
        if (tuneExecutor.isInitialized()) tuneExecutor.value.shutdownNow()
        // quitSafely lets messages already due run; they see destroyed and return.
        modeThread.quitSafely()
        super.onDestroy()
    }

    // ---- start commands ---------------------------------------------------------------------

    private fun startLift(intent: Intent, engine: String) {
        // Claimed first because the intent came through startForegroundService; even a held or
        // refused start claims it.
        claimForeground(STATUS_CONNECTING)
        val entryId = intent.getLongExtra("entry_id", -1L)
        val automated = intent.getBooleanExtra("automation_origin", false)
        // A user start bumps the automation generation and clears the failover set, so earlier
        // automated work yields.
        if (!automated) noteUserAction()
        // Tune work owns the tunnel: the connect is held with a copy of its intent, and
        // executeHeldCommand later sends that copy again.
        if (tuneHost.running) {
            // The tune work owns the tunnel; the connect runs once it has finished.
            val command = TuneCommand.Connect(entryId)
            held = HeldCommand(command, Intent(intent))
            tuneHost.observe(TuneEvent.Preempt(command))
            return
        }
        // Counts starts that got past the tune check; handOverToSupervision compares against it.
        acceptedStartSeq++
        val liftDir = DocumentCarrier.liftDir(filesDir)
        // The path extra differs per engine; any engine string other than xray or singbox reads
        // the mihomo extra.
        val pathExtra = when (engine) {
            "xray" -> "xray_config_path"
            "singbox" -> "config_path"
            else -> "mihomo_config_path"
        }
        val variantPath = intent.getStringExtra(LiftLaunch.EXTRA_VARIANT_PATH)
        val saved = replayArtifact
        // DocumentReceipt decides whether the document is confirmed. It uses what
        // DocumentCarrier.consume reads for the main and variant paths, the declared pair digest,
        // and, for a replay, the tag and saved artifact.
        val receipt = DocumentReceipt.decide(
            DocumentReceipt.Input(
                variantPathDeclared = variantPath != null,
                declaredPairDigest = intent.getStringExtra(LiftLaunch.EXTRA_PAIR_SHA256),
                mainRead = DocumentCarrier.consume(intent.getStringExtra(pathExtra), liftDir),
                variantRead = DocumentCarrier.consume(variantPath, liftDir),
                replayTag = intent.getStringExtra(EXTRA_REPLAY_TAG),
                savedSingle = saved?.single,
                savedPair = saved?.pair,
                singleDigest = ReplayDigestOutcome(this),
            ),
        )
        val suppression = ShareSuppression.fromIntent(intent)
        val document: String
        val replay: LiftReplayArtifact
        // A single document is tagged by its own digest. A pair is tagged by its pair digest, and
        // the presence of suppression selects which half runs.
        when (receipt) {
            is DocumentReceipt.Outcome.Single -> {
                document = receipt.document
                replay = LiftReplayArtifact(replayDigest(receipt.document), receipt.document, null)
            }
            is DocumentReceipt.Outcome.Pair -> {
                document = receipt.pair.select(suppression != null)
                replay = LiftReplayArtifact(receipt.pair.digest, null, receipt.pair)
            }
            else -> {
                DiagLog.error("lift.document_unconfirmed", "engine" to engine, "branch" to receipt.branch, "outcome" to receipt.toString())
                postToMode("lift_refused") {
                    stopAll(false, "document_unconfirmed", userWanted = false, status = StartFailureMessage.UNKNOWN)
                }
                return
            }
        }
        // Without a snapshot the entry is either relaunched as a new lift or refused, as
        // LiftSnapshotChoice decides.
        val snapshot = LiftSnapshot.fromIntent(intent)
        if (snapshot == null) {
            val absent = LiftSnapshotChoice.whenAbsent(LiftSnapshotChoice.Absence.INTENT_WITHOUT_SNAPSHOT, entryId)
            DiagLog.warn(absent.event, *absent.fields.toTypedArray(), "engine" to engine)
            when (absent) {
                is LiftSnapshotChoice.AbsentDecision.LiftAsNew -> relaunch(absent.entryId, AutoConnector.SnapshotRoute.AsNewAfterLoss)
                is LiftSnapshotChoice.AbsentDecision.Refuse -> postToMode("lift_refused") {
                    stopAll(false, "snapshot_lost", userWanted = false, status = StartFailureMessage.UNKNOWN)
                }
            }
            return
        }
        // A mode without a TUN cannot start under lockdown, so the start is refused and the status
        // extras then show the lockdown text.
        if (!snapshot.mode.hasTun && lockdown()) {
            DiagLog.warn("lift.refused", "class" to LiftRefused.LockdownIncompatible.CLASS, "engine" to engine)
            refusedByLockdown = true
            postToMode("lift_refused") { stopAll(false, "lockdown_incompatible", userWanted = false, status = LiftRefused.LockdownIncompatible.TEXT) }
            return
        }
        // Only a user start clears the masking-off fallback; an automated start keeps it.
        if (!automated) setMaskingFailoverToOff(false)
        val creds = TestCreds(
            intent.getStringExtra("test_socks_user").orEmpty(),
            intent.getStringExtra("test_socks_pass").orEmpty(),
            intent.getIntExtra("test_socks_port", 0),
        )
        // Applied before staging, because stageLift records these credentials as lifted secrets.
        applyTestCreds(creds)
        // A copy, so a replay after a failed share gate is built from this start's extras.
        liftIntent = Intent(intent)
        replayArtifact = replay
        liftShareSuppression = suppression
        pendingRulesNotApplied = RawPrepState.isNotAppliedWire(intent.getStringExtra("rules_state"))
        currentEntryId = entryId
        liftEntryName = intent.getStringExtra("entry_name").orEmpty()
        liftWasAlive = intent.getBooleanExtra("is_alive", false)
        liftNotice = null
        // A fresh start drops any wait for a network left by an earlier lift.
        deferredEntryId = -1L
        // The entry itself counts as tried, so failover does not pick it until a user action
        // clears the set.
        failoverTried.add(entryId)
        machine(ConnectionStateMachine.Event.Connect)
        ensureNetworkSelector()
        // The lift key, for example singbox:42:<tag>, with :share appended when sharing is
        // suppressed.
        val key = "$engine:$entryId:${replay.tag}${if (suppression != null) ":share" else ""}"
        // mihomo builds its document inside the stage and binds the engine service ahead of the
        // start.
        if (engine == "mihomo") {
            liftMihomo(
                key, { buildMihomoDocument(document, entryId, creds, snapshot, suppression != null) },
                document, entryId, preWarm = true, creds, snapshot, null, suppression,
            )
        } else {
            // Captured now, because the lambda runs later on the mode thread, when liftWasAlive
            // may hold another start's value.
            val wasAlive = liftWasAlive
            val lift = if (engine == "xray") LiftDocument.xray(document) else LiftDocument.singbox(document)
            // The built document, the prepared config and the expected fingerprint come back to
            // this lambda on the mode thread.
            beginLift(key, engine, snapshot, null, LiftIdentity(liftEntryName), { document }, { lift }) { po, pc, exp ->
                if (engine == "xray") {
                    startXrayMode(pc, exp as PreparedConfig.Fingerprint, entryId, wasAlive, po as String, snapshot, suppression != null, replay)
                } else {
                    startSingboxMode(pc, exp as PreparedConfig.Fingerprint?, entryId, wasAlive, po as String, snapshot, suppression != null, replay)
                }
            }
        }
    }

    /** The mihomo lift: [build] makes the document inside the stage, [MihomoStarter] starts it. */
    internal fun liftMihomo(
        key: String,
        build: () -> MihomoDocument,
        baseYaml: String?,
        entryId: Long,
        preWarm: Boolean,
        creds: TestCreds,
        snapshot: LiftSnapshot,
        work: TuneLiftWork?,
        shareSuppressed: ShareSuppression?,
    ) {
        // Binding can block up to ENGINE_BIND_TIMEOUT_S, so it is queued on the mode thread ahead
        // of the lift's completion; its failure is dropped here.
        if (preWarm) postToMode("engine_prewarm") { runCatching { bindEngineService() } }
        // With a null base YAML the replay artifact holds no single document.
        val replay = LiftReplayArtifact(replayDigest(baseYaml.orEmpty()), baseYaml, null)
        val starter = MihomoStarter(
            work, entryId, this, creds, baseYaml, shareSuppressed,
            work?.owner?.isAlive ?: liftWasAlive, snapshot, replay,
        )
        val identity = LiftIdentity(work?.owner?.name ?: liftEntryName)
        beginLift(key, "mihomo", snapshot, work, identity, build, { MihomoDocumentToLift(it as MihomoDocument) }) { po, pc, exp ->
            starter(po as MihomoDocument, pc, exp as PreparedConfig.Fingerprint?)
        }
    }

    /**
     * The staged begin: the document is built and prepared (endpoint names resolved) off the
     * main thread; [BeginLiftCompletion] then runs on the mode thread.
     */
    private fun beginLift(
        key: String,
        engine: String,
        snapshot: LiftSnapshot,
        work: TuneLiftWork?,
        identity: LiftIdentity,
        build: () -> Any,
        toLift: (Any) -> LiftDocument,
        enqueue: (Any, PreparedConfig, Any?) -> Unit,
    ) {
        // stageLift fills these references on a coroutine, and BeginLiftCompletion reads them on
        // the mode thread; the atomics carry the values between the two.
        val failure = AtomicReference<Exception?>(null)
        val built = AtomicReference<Any?>(null)
        val prepared = AtomicReference<PreparedConfig?>(null)
        val expected = AtomicReference<Any?>(null)
        val notice = AtomicReference<LiftNotice.Notice?>(null)
        val completion = BeginLiftCompletion(
            this, snapshot, failure, built, prepared, work, engine, identity, enqueue, expected, notice,
        )
        // The coordinator claims the foreground, runs stage off the main thread, and then calls
        // onEnqueue with the staged result.
        liftCoordinator.begin(
            key,
            onForeground = { claimForeground(STATUS_CONNECTING) },
            stage = { stageLift(build, toLift, failure, built, prepared, expected, notice) },
            onEnqueue = { staged ->
                postToMode("lift:$engine") { runningLiftNames.owning(staged.unresolved) { completion() } }
            },
        )
    }

    private suspend fun stageLift(
        build: () -> Any,
        toLift: (Any) -> LiftDocument,
        failure: AtomicReference<Exception?>,
        built: AtomicReference<Any?>,
        prepared: AtomicReference<PreparedConfig?>,
        expected: AtomicReference<Any?>,
        notice: AtomicReference<LiftNotice.Notice?>,
    ): StageResult = try {
        // With no physical network the lift is deferred rather than failed. The LiftDeferred is
        // caught below and stored as the failure.
        val network = livePhysicalNetwork() ?: throw LiftDeferred(LiftDeferred.NO_NETWORK)
        val document = build()
        // Stored before staging, so the completion has the built document even if a later step
        // fails.
        built.set(document)
        // The secrets handed to the core are recorded first, so every log shown later redacts them.
        try {
            LiftedSecretsHistory.add(this, listOf(testSocksUser, testSocksPass))
        } catch (e: LiftedSecretsHistory.StoreFailure) {
            // If the lifted secrets cannot be stored, the lift stops here instead of starting a
            // core whose secrets logs could not redact.
            throw DiagSanitizer.LiftSecretsNotPersisted("lifted secrets not persisted: ${e.message}", e)
        }
        // Reloaded so the sanitizer redacts this lift's secrets from now on.
        DiagSanitizer.reloadLiftedHistory(this)
        // Resolves endpoint names over sockets bound to the physical network, using the configured
        // DNS layers, the IPv6 preference and whether IPv6 routes there.
        val outcome = LiftStage.run(
            toLift(document),
            EndpointDnsSettings.read(this).state,
            SettingsStore.preferIpv6Endpoint(this),
            ipv6RouteOn(network),
            stageScheduler,
            PhysicalNetworkBinder(network),
            network.networkHandle,
        )
        when (outcome) {
            is LiftStageOutcome.Ready -> {
                // Ready stores the prepared document, its fingerprint for the start to match, and
                // a notice when the stage was degraded or left names unresolved.
                prepared.set(outcome.document)
                expected.set(outcome.document.fingerprint)
                notice.set(LiftNotice.of(outcome.degraded, outcome.stage.unresolved))
            }
            is LiftStageOutcome.Refused -> failure.set(ResolveStageFailure(outcome.reason, outcome.detail))
        }
        // The stage is returned in both cases, so the coordinator gets the unresolved names even
        // on a refusal.
        outcome.stage
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failure.set(e)
        // An empty stage on failure; the completion reads the failure reference instead.
        LiftStage.EMPTY
    }

    private fun stopRequested(origin: String) {
        noteUserAction()
        // A stop during tune work is held and preempts it, just like a connect.
        if (tuneHost.running) {
            val command = TuneCommand.Disconnect(origin)
            held = HeldCommand(command, null)
            tuneHost.observe(TuneEvent.Preempt(command))
            return
        }
        // Staging is cancelled at once; the core stop waits its turn on the mode thread.
        liftCoordinator.cancel(LiftCoordinator.CancelSource.USER_STOP)
        postToMode("stop") { stopAll(false, "stop_$origin") }
    }

    /** Restart of the running entry on request (after an edit or a log-level change). */
    private fun reconnect() {
        noteUserAction()
        // The running entry, else the last one started. An id of 0 or less means there is nothing
        // to restart.
        val id = if (running) runningEntryId else currentEntryId
        if (id <= 0L) {
            // Keeps the current status text and does not drop the live-lift intent.
            postToMode("reconnect") { stopAll(false, "reconnect_idle", userWanted = false, status = lastStatus) }
            return
        }
        relaunch(id, AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.USER_SWITCH))
    }

    private fun relaunch(entryId: Long, route: AutoConnector.SnapshotRoute, gate: AutoConnector.AutomationGate? = null) {
        // Kept in recoveryJob so that stopV2Recovery can cancel it.
        recoveryJob = scope.launch {
            val result = AutoConnector.startById(this@TunVpnService, entryId, route, false, gate)
            DiagLog.info("service.relaunch", "entry_id" to entryId, "route" to route.toString(), "result" to result.toString())
            when (result) {
                is AutoConnector.Result.Started -> if (gate != null) noteRestartDispatched()
                is AutoConnector.Result.Yielded -> Unit
                is AutoConnector.Result.Failure -> postToMode("relaunch_failed") {
                    stopAll(false, "relaunch_failed", userWanted = false, status = "${StartFailureMessage.PREFIX}: ${result.reason}")
                }
                AutoConnector.Result.NeedsConsent -> postToMode("relaunch_failed") {
                    stopAll(false, "relaunch_needs_consent", userWanted = false, status = STATUS_DISCONNECTED)
                }
            }
        }
    }

    /** A start by the system (always-on VPN, or a sticky restart without an intent). */
    private fun systemStart(action: String?) {
        // Claimed even when the method returns at once because something already runs or stages.
        claimForeground(STATUS_CONNECTING)
        if (running || liftCoordinator.isLifting) return
        // The entry kind tells LiftSnapshotChoice whether a saved live lift exists to be restored.
        val entry = if (LiveLift.load(this).intended) {
            LiftSnapshotChoice.LiftEntry.SYSTEM_START_WITH_LIVE_INTENT
        } else {
            LiftSnapshotChoice.LiftEntry.SYSTEM_START_WITHOUT_INTENT
        }
        DiagLog.info("service.system_start", "action" to (action ?: "-"), "entry" to entry.name)
        val ticket = newAutomationTicket("system_start")
        scope.launch { handleAutoStart(entry, this@TunVpnService, ticket) }
    }

    private fun startTune(entryId: Long, startId: Int) {
        claimForeground(TuneStartTexts.STARTING)
        // Records the foreground claim count, start id and accepted-start count this tune began
        // under.
        tuneForegroundClaim = foregroundClaims
        tuneStartId = startId
        tuneStartSeq = acceptedStartSeq
        // If the settings cannot form a snapshot, the tune is refused with the refusal's message.
        val snapshot = when (val build = LiftSnapshot.fromSettings(this)) {
            is SnapshotBuild.Built -> build.snapshot
            is SnapshotRefused -> {
                broadcast(build.message)
                tunePorts.startRefused()
                return
            }
        }
        val answer = tuneHost.start(entryId, snapshot)
        DiagLog.info("tune.start", "entry_id" to entryId, "answer" to answer.name)
        // Any answer other than STARTED is shown as busy text and reported to tunePorts as
        // refused.
        if (answer != TuneWorkHost.StartAnswer.STARTED) {
            broadcast(if (answer == TuneWorkHost.StartAnswer.TEST_RUNNING) TuneStartTexts.TEST_RUNNING else TuneStartTexts.WORK_RUNNING)
            tunePorts.startRefused()
        }
    }

    private object TuneStartTexts {
        const val STARTING = "Подбор параметров…"
        const val WORK_RUNNING = "Подбор параметров уже идёт"
        const val TEST_RUNNING = "Идёт проверка серверов — подбор параметров недоступен"
    }

    // ---- engine start (called from engine/*EngineStart) -------------------------------------

    internal fun beginEngineStart(engine: String, status: String) {
        DiagLog.init(this)
        DiagLog.info("engine.start_begin", "engine" to engine, "entry_id" to currentEntryId)
        // The previous engine goes first; the TUN anchor stays for reuse or the kill switch.
        probeJob?.cancel()
        closeHistory()
        stopCores()
        running = false
        currentEngine = engine
        awgStartDeclared = null
        awgStartCallIssued = false
        broadcast(status)
        updateNotification(status)
    }

    internal fun shareGateBeforeStart(engine: String, snapshot: LiftSnapshot, shareSuppressed: Boolean, replay: LiftReplayArtifact?): Boolean =
        shareGate("m1", engine, snapshot, shareSuppressed, replay)

    internal fun shareGateAfterFailedStart(engine: String, snapshot: LiftSnapshot, shareSuppressed: Boolean, replay: LiftReplayArtifact?): Boolean =
        shareGate("m2", engine, snapshot, shareSuppressed, replay)

    /**
     * Probes the share address before (m1) and after a failed start (m2). When it is unavailable
     * the start is either refused (proxy-only) or replayed without the share listener.
     */
    private fun shareGate(gate: String, engine: String, snapshot: LiftSnapshot, shareSuppressed: Boolean, replay: LiftReplayArtifact?): Boolean {
        // A null cause means the share address is free or sharing is not wanted. The start goes
        // on, and false is returned.
        val cause = probeShare(gate, engine, snapshot, shareSuppressed) ?: return false
        // Proxy-only modes fail the start. Other modes with sharing are replayed with the share
        // listener suppressed.
        when (ShareUnavailableDecision.of(snapshot.mode)) {
            ShareUnavailableDecision.REFUSE -> handleEngineStartError(ShareUnavailableFailure(cause), engine, "shareGate/$gate")
            ShareUnavailableDecision.RETRY_SUPPRESSED -> {
                val intent = liftIntent
                // Without the accepted intent or the replay artifact no replay can be built, so
                // the start fails.
                if (intent == null || replay == null) {
                    handleEngineStartError(ShareUnavailableFailure(cause), engine, "shareGate/$gate")
                } else {
                    replayLift(intent, replay, ShareSuppression(cause))
                }
            }
        }
        // True tells the caller that the start has been taken over and must not go on.
        return true
    }

    internal fun shareGateWork(work: TuneLiftWork, snapshot: LiftSnapshot): Boolean {
        // The same decision for tune work: the work fails, or it suppresses sharing and re-lifts
        // itself if it has a relift.
        val cause = probeShare("work", "mihomo", snapshot, work.shareSuppression != null) ?: return false
        when (ShareUnavailableDecision.of(snapshot.mode)) {
            ShareUnavailableDecision.REFUSE -> work.failed(ShareUnavailableFailure(cause))
            ShareUnavailableDecision.RETRY_SUPPRESSED -> {
                work.suppressShare(ShareSuppression(cause))
                work.relift?.invoke()
            }
        }
        return true
    }

    private fun probeShare(gate: String, engine: String, snapshot: LiftSnapshot, shareSuppressed: Boolean): ShareSuppression.Cause? {
        // The probe is skipped when the mode has no share or sharing is already suppressed.
        if (!snapshot.mode.hasShare || shareSuppressed) return null
        // heldSharePort, the port this service's core already holds, goes to the probe along with
        // the grace period.
        val outcome = ShareProbe(grace = { SHARE_RELEASE_GRACE_MS }).probe(snapshot.bindAddress, snapshot.port, heldSharePort)
        DiagLog.info(
            "share.probe", "engine" to engine, "gate" to gate,
            "outcome" to outcome.javaClass.simpleName, "probed" to outcome.probed,
        )
        return (outcome as? ShareProbe.Outcome.Unavailable)?.cause
    }

    /** The same start again with the share listener suppressed ([LiftSnapshotChoice.LiftEntry.LIFT_REPLAY]). */
    private fun replayLift(intent: Intent, replay: LiftReplayArtifact, suppression: ShareSuppression) {
        DiagLog.info("lift.replay", "cause" to suppression.cause.wire, "entry" to LiftSnapshotChoice.LiftEntry.LIFT_REPLAY.name)
        replayArtifact = replay
        // A copy of the original start plus the replay tag, so the receipt can confirm the
        // document from replayArtifact once the spooled files are gone.
        val again = Intent(intent).putExtra(EXTRA_REPLAY_TAG, replay.tag)
        suppression.writeTo(again)
        broadcast(ShareUnavailableDecision.statusText(suppression.cause))
        // Comes back through onStartCommand as a new start.
        ContextCompat.startForegroundService(this, again)
    }

    internal fun extractXrayAssets() {
        // Runs before the copies, which only fill in files that are missing or empty.
        com.drarano.db.profile.GeoAssets.invalidateIfApkUpdated(this)
        for (name in listOf("geoip.dat", "geosite.dat", "geosite-ru-only.dat", "geoip.metadb")) {
            extractAsset(this, name)
        }
    }

    internal fun newBuilder(): TunBuilder = TunBuilder(Builder())

    internal fun applyUnderlyingAndMetered(builder: TunBuilder) {
        // Pins the TUN to the live physical network when there is one. From API 29 the VPN is
        // declared not metered.
        livePhysicalNetwork()?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false)
    }

    /** Per-app split from the entry's app-split profile, else from the settings. */
    internal fun applySplitTunneling(builder: TunBuilder) {
        // If the profile lookup fails, the mode and package list fall back to the settings.
        val profile = runCatching { runBlocking { AppSplitResolver.resolve(db, currentEntryId) } }.getOrNull()
        val mode = profile?.mode ?: SettingsStore.splitMode(this)
        val packages = profile?.activePackages ?: SettingsStore.bypassApps(this, RussianWhitelist.PACKAGE_NAMES)
        // The app's own package is removed from the list, so no mode can pull it into the tunnel.
        val others = packages.filter { it != packageName }
        try {
            // INCLUDE with an empty list falls to the other branch, where only the app itself is
            // excluded. With a non-empty list the app stays outside simply by not being allowed.
            if (mode == SettingsStore.SplitMode.INCLUDE && others.isNotEmpty()) {
                // Each package is added on its own, so one missing package does not drop the rest.
                others.forEach { pkg -> runCatching { builder.addAllowedApplication(pkg) } }
            } else {
                // The app's own traffic (the engines) never loops back into the tunnel.
                builder.addDisallowedApplication(packageName)
                if (mode == SettingsStore.SplitMode.EXCLUDE) {
                    others.forEach { pkg -> runCatching { builder.addDisallowedApplication(pkg) } }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(TAG, "split tunneling: ${e.message}")
        }
    }

    /** The anchored TUN when its spec equals [builder]'s; the engine gets its own descriptor. */
    internal fun reusableEngineTun(builder: TunBuilder): ParcelFileDescriptor? {
        val anchor = tunAnchor
        // TunReuse gives a reason to establish anew, such as no anchor or a changed spec; null
        // means the anchor can serve.
        val reason = TunReuse.reasonToEstablish(anchor != null, tunAnchorSpec, builder.spec())
        if (reason != null || anchor == null) {
            DiagLog.info("tun.establish", "reason" to reason)
            return null
        }
        DiagLog.info("tun.reuse")
        // A dup, so the engine can close its own descriptor while the anchor stays open. If the
        // dup fails it returns null, and openTun then establishes.
        return runCatching { anchor.dup() }.getOrNull()
    }

    internal fun establishTun(builder: TunBuilder): ParcelFileDescriptor {
        val pfd = try {
            builder.establish()
        } catch (e: Exception) {
            throw IllegalStateException("VPN establish() failed: ${e.message}", e)
        }
        // establish() returns null when the app is not prepared as the VPN, for example after
        // consent was withdrawn.
        return pfd ?: throw IllegalStateException("VPN establish() returned null: VPN is not prepared")
    }

    /** Keeps a descriptor of the TUN so it outlives the engine (reuse and kill switch). */
    internal fun anchorEngineTun(pfd: ParcelFileDescriptor, spec: TunSpec) {
        val previous = tunAnchor
        // The anchor is a dup, so the caller keeps ownership of pfd. The old anchor is closed only
        // after the new one is held, which keeps the TUN open across the swap.
        tunAnchor = pfd.dup()
        tunAnchorSpec = spec
        previous?.let { runCatching { it.close() } }
    }

    /** The TUN the sing-box core asks for: reused or established and anchored as for xray. */
    override fun openTun(options: TunOptions): Int {
        val builder = newBuilder().setSession("shimmer-singbox").setMtu(options.mtu)
        options.addresses.forEach { builder.addAddress(it.substringBefore('/'), it.substringAfter('/').toInt()) }
        // autoRoute sends all IPv4 and IPv6 traffic through the TUN.
        if (options.autoRoute) builder.addRoute("0.0.0.0", 0).addRoute("::", 0)
        applyUnderlyingAndMetered(builder)
        applySplitTunneling(builder)
        val fd = reusableEngineTun(builder) ?: establishTun(builder).also { anchorEngineTun(it, builder.spec()) }
        // detachFd hands the raw descriptor to libbox; this ParcelFileDescriptor no longer owns
        // it.
        return fd.detachFd()
    }

    internal fun releaseTunAnchors() {
        tunAnchor?.let { runCatching { it.close() } }
        tunAnchor = null
        tunAnchorSpec = null
    }

    /** Binds [EngineService] and waits for it; never on the main thread. */
    internal fun bindEngineService(): IEngineService {
        engineService?.let { return it }
        // A connection whose service went away is let go before binding anew.
        unbindEngine()
        val ref = Ref.ObjectRef<IEngineService?>()
        val latch = CountDownLatch(1)
        val connection = EngineServiceConnection(ref, this, latch)
        // bindService may throw or return false; both count as a refusal, and the connection is
        // unbound in case it was registered.
        val bound = runCatching {
            bindService(Intent(this, EngineService::class.java), connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        if (!bound) {
            runCatching { unbindService(connection) }
            throw EngineBindFailed("EngineService did not connect: bindService refused")
        }
        engineConnection = connection
        // Blocks up to ENGINE_BIND_TIMEOUT_S, which is why it must not run on the main thread.
        if (!latch.await(ENGINE_BIND_TIMEOUT_S, TimeUnit.SECONDS)) {
            unbindEngine()
            throw EngineBindFailed("EngineService did not connect within $ENGINE_BIND_TIMEOUT_S s")
        }
        // The latch can open without a binder being set, and that also counts as a failure.
        return ref.element ?: throw EngineBindFailed("EngineService did not connect: no binder")
    }

    internal fun afterEngineStart(entryId: Long, wasAlive: Boolean, isWork: Boolean = false) {
        // A start that finishes after onDestroy stops its core instead of going live.
        if (destroyed) return stopCores()
        val engine = currentEngine ?: ""
        val snapshot = pendingLiftSnapshot
        running = true
        runningEntryId = entryId
        currentEntryId = entryId
        // Tune work keeps the name set by the tune path.
        if (!isWork) pendingLiftIdentity?.let { runningEntryName = it.name }
        refusedByLockdown = false
        // Only a share listener that is not suppressed holds a port. For example, share mode on
        // port 1080 gives 1080, and the same mode with suppression gives null.
        heldSharePort = snapshot?.takeIf { it.mode.hasShare && liftShareSuppression == null }?.port
        val now = SystemClock.elapsedRealtime()
        // The session is what onRevoke, the info sheet and the status presentation read.
        session = ConnSession(
            entryId = entryId,
            name = runningEntryName,
            engine = engine,
            handshakeTag = pendingHandshakeTag.takeIf { engine == "mihomo" },
            failoverToOff = appliedFailoverToOff,
            share = passedDocument(engine)?.let { ShareListener.parse(engine, it) },
            startedElapsedMs = now,
            meter = TrafficMeter(now),
            snapshot = snapshot,
            shareSuppression = liftShareSuppression,
            rulesNotApplied = pendingRulesNotApplied,
        )
        DiagLog.info("engine.started", "engine" to engine, "entry_id" to entryId, "work" to isWork)
        // Only user lifts record the live-lift intent and a history row; tune work does that at
        // handover.
        if (!isWork) {
            LiveLift.mark(this, snapshot, liftShareSuppression)
            SettingsStore.setVpnIntendedActive(this, true)
            recordConnected(entryId, wasAlive)
        }
        // A pending rules observation counts only for this entry. A not-applied result also raises
        // a pending notice keyed by the entry and its base YAML.
        pendingMihomoRules?.takeIf { it.entryId == entryId }?.let { pending ->
            val key = MihomoRulesNotice.ackKey(entryId, pending.baseYaml)
            if (pending.rulesNotApplied) {
                SettingsStore.setMihomoRulesObservation(this, entryId, key)
                SettingsStore.setPendingRulesNotice(this, key)
            } else {
                SettingsStore.setMihomoRulesObservation(this, entryId, null)
            }
        }
        // Cleared in every case, so an observation never carries over to the next start.
        pendingMihomoRules = null
        machine(ConnectionStateMachine.Event.EngineUp)
        ensureNetworkSelector()
        publishConnected()
        // Started after running is set, because the loop exits once running is false.
        startProbeLoop()
        refreshSurfaces()
    }

    /** The document the engine accepted, as its handoff dumped it. */
    private fun passedDocument(engine: String): String? {
        val name = when (engine) {
            "xray" -> "xray_config_passed.json"
            "singbox" -> "singbox_config_passed.json"
            else -> "mihomo_config_passed.yaml"
        }
        // Null when the dump is missing or unreadable, and the session then has no share listener.
        return runCatching { File(filesDir, name).readText() }.getOrNull()
    }

    private fun recordConnected(entryId: Long, wasAlive: Boolean) {
        // Entries with id 0 or less get no history row.
        if (entryId <= 0L) return
        runCatching {
            runBlocking {
                val dao = db.configDao()
                // The row id is kept so closeHistory can stamp the stop time and byte counts on
                // this row.
                historyId = dao.insertHistory(ConnectionHistory(configEntryId = entryId, success = true))
                dao.pruneHistory(entryId)
                // A successful connect marks an entry alive if it was marked dead.
                if (!wasAlive) dao.updateIsAlive(entryId, true)
            }
        }.onFailure { Log.w(TAG, "connection history not written", it) }
    }

    private fun closeHistory() {
        val id = historyId
        if (id < 0L) return
        // Cleared before the write, so a second call finds nothing to close.
        historyId = -1L
        // These are the app UID's totals, not this session's; negative values from unsupported
        // stats clamp to 0.
        val rx = TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0L)
        val tx = TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0L)
        runCatching { runBlocking { db.configDao().updateHistoryStop(id, System.currentTimeMillis(), rx, tx) } }
    }

    internal fun handleEngineStartError(e: Exception, engine: String, method: String) {
        val declared = awgStartDeclared
        // The WireGuard implementation is asked for only when an AWG start was declared and its
        // call was issued.
        val implPayload = if (declared != null && awgStartCallIssued) {
            runCatching { engineService?.wireguardImpl() }.getOrNull()
        } else {
            null
        }
        Log.e(TAG, "$method failed", e)
        DiagLog.error("engine_start_failed", *engineStartFailedFields(e, engine, method, declared, implPayload, implPayload != null))
        // The report carries the user message and the exception text with known secrets redacted.
        ErrorReporter.report(this, "engine_start_failed", engine, StartFailureMessage.forUser(e), DiagSanitizer.redactKnownSecrets(e.toString()))
        failStart(StartFailureMessage.forUser(e), "start_failed")
    }

    /**
     * A start that failed: auto-tune (if enabled and the entry can be tuned), else failover to a
     * sibling (if enabled), else the kill switch holds the tunnel, else the service stops.
     */
    private fun failStart(message: String, reason: String) {
        val entryId = currentEntryId
        // Auto-tune is tried only for mihomo starts. Each step that takes over returns, so at most
        // one fallback acts.
        if (currentEngine == "mihomo" && tuneOnFailure(entryId)) return
        if (SettingsStore.failoverOnFail(this) && tryFailover(entryId)) return
        if (holdForKillSwitch(message)) return
        stopAll(false, reason, userWanted = false, status = message)
    }

    private fun tuneOnFailure(entryId: Long): Boolean {
        // No tune when the entry id is invalid, the setting is off, or tune work is already
        // running.
        if (entryId <= 0L || !SettingsStore.tuneOnFailedConnect(this) || tuneHost.running) return false
        val entry = runCatching { runBlocking { db.configDao().getById(entryId) } }.getOrNull() ?: return false
        // Only entries that masking applies to can be tuned.
        if (!MaskingApplicability.isApplicable(entry)) return false
        val snapshot = pendingLiftSnapshot ?: return false
        tuneForegroundClaim = foregroundClaims
        tuneStartSeq = acceptedStartSeq
        // True only if the tune host actually started; otherwise failStart moves on to failover.
        return tuneHost.start(entryId, snapshot) == TuneWorkHost.StartAnswer.STARTED
    }

    private fun tryFailover(failedId: Long): Boolean {
        if (failedId <= 0L) return false
        val all = runCatching { runBlocking { db.configDao().getAll() } }.getOrNull() ?: return false
        // Only an entry with a parent group has siblings; a standalone entry returns false.
        val parentId = all.firstOrNull { it.id == failedId }?.parentId ?: return false
        // Siblings in the same group that are not subscription rows and were not tried yet, in the
        // order of the nested comparators; the first one is picked.
        val sibling = all
            .filter { it.parentId == parentId && it.type != ConfigType.SUBSCRIPTION && it.id !in failoverTried }
            .sortedWith(FailoverSiblingThenById(FailoverSiblingThenBySortIndex(FailoverSiblingAliveDescending)))
            .firstOrNull()
        if (sibling == null) {
            RecoveryCounters.inc(this, RecoveryCounters.FAILOVER_DEAD_END)
            DiagLog.warn("connectivity.failover.exhausted", "id" to failedId, "tried" to failoverTried.size)
            return false
        }
        // Marked as tried before the hop, so a failing sibling is not chosen again in this chain.
        failoverTried.add(sibling.id)
        recoveryGeneration++
        DiagLog.info("connectivity.failover", "from" to failedId, "to" to sibling.id, "gen" to recoveryGeneration)
        broadcast(STATUS_RECONNECTING)
        updateNotification(STATUS_RECONNECTING)
        // The hop carries a ticket, so a user action during it makes it yield.
        val hop = TryFailoverHopProceed(this, this, sibling, newAutomationTicket("failover"))
        recoveryJob = scope.launch { hop() }
        return true
    }

    private fun holdForKillSwitch(message: String): Boolean {
        // Needs a held TUN anchor, since without one there is no tunnel left to block traffic.
        if (tunAnchor == null || !KillSwitchPolicy.effectiveKillSwitch(this, pendingLiftSnapshot)) return false
        RecoveryCounters.inc(this, RecoveryCounters.KILL_SWITCH_ENGAGED)
        DiagLog.warn("kill_switch.hold", "entry_id" to currentEntryId)
        // keepAnchor = true keeps the TUN with no core behind it, so traffic is blocked;
        // userWanted = false keeps the live intent.
        stopAll(true, "kill_switch_hold", userWanted = false, status = "$message · ${ResolveFailureDecision.STATUS_TRAFFIC_BLOCKED}")
        return true
    }

    // ---- staging outcomes (BeginLiftCompletion) --------------------------------------------

    internal fun handleLiftDeferred(err: LiftDeferred, engine: String) {
        DiagLog.warn("lift.deferred", "engine" to engine, "reason" to err.reasonCode, "entry_id" to currentEntryId)
        // Remembered so that onNetworkSettled can relaunch this entry when a network comes back.
        deferredEntryId = currentEntryId
        broadcast(LiftDeferred.STATUS_WAITING_FOR_NETWORK)
        updateNotification(LiftDeferred.STATUS_WAITING_FOR_NETWORK)
        ensureNetworkSelector()
    }

    internal fun handleLiftSecretsNotPersisted(err: DiagSanitizer.LiftSecretsNotPersisted, engine: String) {
        DiagLog.error("lift.secrets_not_persisted", "engine" to engine, "msg" to (err.message ?: ""))
        stopAll(false, "secrets_not_persisted", userWanted = false, status = StartFailureMessage.forUser(err))
    }

    internal fun handleResolveFailure(err: ResolveStageFailure, engine: String) {
        val names = runningLiftNames.takeForFailedLift()
        val anchor = if (tunAnchor != null) AnchorState.HELD else AnchorState.NONE
        val killSwitch = KillSwitchPolicy.effectiveKillSwitch(this, pendingLiftSnapshot)
        // The decision weighs the failure reason, whether an anchor is held, the kill switch and
        // lockdown.
        val decision = ResolveFailureDecision.decide(err.reason, anchor, killSwitch, lockdown())
        RecoveryCounters.inc(this, RecoveryCounters.RESOLVE_FAILED)
        DiagLog.error(
            "resolve.failed", "engine" to engine, "reason" to err.reason, "kind" to decision.kind.name,
            "names" to names.joinToString(","), "hold" to decision.holdAnchor,
        )
        if (decision.holdAnchor) RecoveryCounters.inc(this, RecoveryCounters.KILL_SWITCH_ENGAGED)
        // The decision's keepIntent becomes userWanted = false, so the live lift is not forgotten.
        stopAll(decision.holdAnchor, "resolve_failed", userWanted = !decision.keepIntent, status = decision.statusLine)
    }

    internal fun deliverLiftNotice(notice: LiftNotice.Notice) {
        DiagLog.info("lift.notice", "kind" to notice.kind.name)
        liftNotice = notice
        // Republishes the connected status with the notice appended after a middle dot.
        publishConnected()
    }

    internal fun deliverWorkLiftFailure(work: TuneLiftWork, e: Exception, engine: String, where: String) {
        DiagLog.warn(
            "tune.lift_failed", "engine" to engine, "where" to where,
            "err" to e.javaClass.simpleName, "msg" to (e.message?.take(200) ?: ""),
        )
        work.failed(e)
    }

    // ---- mihomo / masking -------------------------------------------------------------------

    fun setMaskingFailoverToOff(off: Boolean) {
        failoverToOff = off
    }

    internal fun onMaskingStatusChanged() {
        // Ignored unless a connection is running.
        if (!running) return
        val decision = MaskingRecoveryDecision.decide(
            MaskingStatusHolder.verdict(), appliedFailoverToOff, SettingsStore.failoverOnFail(this),
        )
        DiagLog.info("masking.recovery", "action" to decision.action.name, "judge_server" to decision.judgeServer)
        when (decision.action) {
            MaskingRecoveryAction.HOLD_DEGRADED -> publish(MaskingRecoveryDecision.STATUS_DEGRADED_HELD)
            MaskingRecoveryAction.FAILOVER_MASKING_OFF -> {
                // The next start runs with masking off. The relaunch is gated, so a user action
                // wins over it.
                setMaskingFailoverToOff(true)
                decision.warning?.let { warnProtectionDropped(it) }
                recoveryGeneration++
                val ticket = newAutomationTicket("masking_off")
                relaunch(runningEntryId, AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.RECOVERY_LADDER), automationGate(ticket))
            }
            MaskingRecoveryAction.SERVER_OUTAGE_LADDER -> publishConnected()
        }
    }

    internal fun warnProtectionDropped(warning: String) {
        DiagLog.warn("masking.protection_dropped", "warning" to warning)
        publishConnected()
    }

    internal fun noteV31FlagsUnrecognised(flags: List<String>) {
        if (flags.isNotEmpty()) DiagLog.info("awg.v31_flags_pending", "flags" to flags.joinToString(","))
    }

    // ---- sing-box (libbox, this process) ----------------------------------------------------

    internal fun initLibbox() {
        if (libboxReady) return
        Libbox.setup(filesDir.path, filesDir.path, cacheDir.path, false)
        // The core's stderr goes to a file in filesDir.
        Libbox.redirectStderr(File(filesDir, "libbox_stderr.log").path)
        libboxReady = true
    }

    internal fun makeCommandServerHandler(): CommandServerHandler = object : CommandServerHandler {
        override fun serviceReload() {
            // A reload is routed to reconnect, which restarts the running entry and counts as a
            // user action.
            mainHandler.post { reconnect() }
        }

        override fun postServiceClose() {
            // userWanted = false: a core that closes by itself keeps the live-lift intent.
            postToMode("singbox_closed") { stopAll(false, "singbox_closed", userWanted = false) }
        }
    }

    /** Mirrors the core's log into logcat through [CoreLogcat]. */
    internal fun startLogClient() {
        // Any older client is dropped first, so only one mirrors the log.
        logClient?.let { runCatching { it.disconnect() } }
        val options = CommandClientOptions()
        options.command = Libbox.CommandLog
        val client = CommandClient(
            object : CommandClientHandler {
                override fun connected() = Unit
                override fun disconnected(message: String?) {
                    message?.let { Log.i(TAG, "log client: $it") }
                }
                override fun clearLogs() = Unit
                override fun writeLogs(messageList: LogIterator) {
                    while (messageList.hasNext()) {
                        val entry = messageList.next()
                        CoreLogcat.emit("singbox", entry.level, entry.message)
                    }
                }
            },
            options,
        )
        logClient = client
        runCatching { client.connect() }.onFailure { Log.w(TAG, "log client not connected", it) }
    }

    // ---- tune ports -------------------------------------------------------------------------

    internal fun stopV2Recovery() {
        // Also resets the escalation budget, so a later dead streak starts fresh.
        recoveryJob?.cancel()
        recoveryJob = null
        escalationsUsed = 0
        lastEscalationAt = null
    }

    internal fun cancelDozeWatchdog() {
        probeJob?.cancel()
        probeJob = null
    }

    internal fun publishStatus(text: String, origin: StatusOrigin) {
        DiagLog.info("status.published", "origin" to origin.name)
        publish(text)
    }

    internal fun publishTuneVerdict(message: TuneMessage) {
        // Reuses the last status text and adds the verdict extras; lastStatus itself is not
        // changed.
        sendBroadcast(
            statusIntent(lastStatus)
                .putExtra(EXTRA_TUNE_VERDICT_NAME, message.connectionName)
                .putExtra(EXTRA_TUNE_VERDICT_TEXT, message.text),
        )
        updateNotification(message.text)
    }

    /** The tune work ended with its tunnel up: the connection is supervised as a normal one. */
    internal fun handOverToSupervision(snapshot: com.drarano.db.ConfigSnapshot, seq: Int) {
        postToMode("tune_handover") {
            // Skipped when a start was accepted after the tune began or nothing runs anymore.
            if (seq != acceptedStartSeq || !running) {
                DiagLog.info("tune.handover_skipped", "entry_id" to snapshot.entry.id, "seq" to seq)
                return@postToMode
            }
            DiagLog.info("tune.handover", "entry" to LiftSnapshotChoice.LiftEntry.TUNE_HANDOVER_TO_SUPERVISION.name)
            // The tune may have written its winner: the row as stored now.
            val entry = runBlocking { fetchConfigEntry(this@TunVpnService, snapshot) } ?: snapshot.entry
            runningEntryName = entry.name
            // The live lift records the work's snapshot when there is one, and the pending
            // snapshot otherwise.
            LiveLift.mark(this, tuneHost.workLiftSnapshot ?: pendingLiftSnapshot, tuneHost.workShareSuppression)
            SettingsStore.setVpnIntendedActive(this, true)
            recordConnected(entry.id, entry.isAlive)
            startProbeLoop()
            publishConnected()
        }
    }

    internal fun finalHeldIsConnect(): Boolean = held?.command is TuneCommand.Connect

    @Synchronized
    internal fun takeHeldCommand(command: TuneCommand): HeldCommand? {
        // Only the command the tune host names is taken; a different held command stays held.
        val h = held?.takeIf { it.command == command } ?: return null
        held = null
        return h
    }

    internal fun executeHeldCommand(command: HeldCommand) {
        // A held connect resends its saved intent through onStartCommand. A held stop runs stopAll
        // on the mode thread.
        when (val c = command.command) {
            is TuneCommand.Connect -> command.intent?.let { ContextCompat.startForegroundService(this, it) }
            is TuneCommand.Disconnect -> postToMode("held_stop") { stopAll(false, "stop_${c.origin}") }
        }
    }

    // ---- automation -------------------------------------------------------------------------

    private fun noteUserAction() {
        // Invalidates every ticket issued so far and resets the failover chain.
        automationGeneration++
        failoverTried.clear()
        refusedByLockdown = false
    }

    private fun newAutomationTicket(origin: String) = AutomationTicket(automationGeneration, origin)

    internal fun automationMayAct(ticket: AutomationTicket, step: String): Boolean {
        // A ticket made before the latest user action holds an older generation and yields; for
        // example, ticket 3 against generation 4.
        val may = ticket.generation == automationGeneration
        if (!may) DiagLog.info("automation.yielded", "origin" to ticket.origin, "step" to step)
        return may
    }

    internal fun automationGate(ticket: AutomationTicket): AutoConnector.AutomationGate =
        AutoConnector.AutomationGate { step -> automationMayAct(ticket, step) }

    internal fun noteRestartDispatched() {
        expectingRestart = true
        DiagLog.info("recovery.restart_dispatched", "gen" to recoveryGeneration)
    }

    // ---- stop -------------------------------------------------------------------------------

    /**
     * Stops the engine. [keepAnchor] keeps the TUN (the kill switch holds traffic); [userWanted]
     * also forgets the live lift, so nothing revives it.
     */
    internal fun stopAll(
        keepAnchor: Boolean = false,
        reason: String = "stop",
        userWanted: Boolean = true,
        status: String = STATUS_DISCONNECTED,
    ) {
        DiagLog.info("service.stop", "reason" to reason, "keep_anchor" to keepAnchor, "user_wanted" to userWanted)
        RecoveryCounters.inc(this, RecoveryCounters.TEARDOWN)
        RecoveryCounters.inc(this, RecoveryCounters.teardownReason(reason))
        // A stop the user wants also cancels any staging under way.
        if (userWanted) liftCoordinator.cancel(LiftCoordinator.CancelSource.USER_STOP)
        // Recovery, probe and history stop before the cores, so nothing relaunches the entry being
        // torn down.
        stopV2Recovery()
        cancelDozeWatchdog()
        closeHistory()
        stopCores()
        running = false
        runningEntryId = -1L
        runningEntryName = null
        session = null
        heldSharePort = null
        deferredEntryId = -1L
        machine(ConnectionStateMachine.Event.Disconnect)
        if (userWanted) {
            LiveLift.clear(this)
            SettingsStore.setVpnIntendedActive(this, false)
        }
        // When the anchor is kept, the binding and the selector stay too.
        if (!keepAnchor) {
            releaseTunAnchors()
            unbindEngine()
            stopNetworkSelector()
        }
        broadcast(status)
        // The foreground and the service end only when no anchor is kept and no tune work runs;
        // otherwise the notification shows the status.
        if (!keepAnchor && !tuneHost.running) {
            inForeground = false
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(lastStartId)
        } else {
            updateNotification(status)
        }
        refreshSurfaces()
    }

    /** Stops the running cores; the binding and the TUN anchor stay. */
    private fun stopCores() {
        logClient?.let { runCatching { it.disconnect() } }
        logClient = null
        commandServer?.let { server ->
            runCatching { server.closeService() }
            runCatching { server.close() }
        }
        commandServer = null
        val engine = engineService
        // The masking callback is unregistered before the core stops, and the holder is reset so
        // no stale verdict shows.
        if (maskingStatusReceiver != null) {
            runCatching { engine?.registerMaskingStatus(null) }
            maskingStatusReceiver = null
            MaskingStatusHolder.reset()
        }
        if (engine != null) {
            // The protector is cleared before stop(), so the stopping core no longer calls back
            // into this service.
            runCatching { engine.setProtector(null) }
            runCatching { engine.stop() }
        }
    }

    private fun unbindEngine() {
        engineConnection?.let { runCatching { unbindService(it) } }
        engineConnection = null
        engineService = null
    }

    // ---- network ----------------------------------------------------------------------------

    /** The physical (internet, non-VPN) network the engine's sockets go out on. */
    internal fun livePhysicalNetwork(): Network? {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return null
        val physical = PhysicalNetworkCheck(cm)
        // The active network if it passes the physical check, otherwise the first network that
        // does; null defers staging.
        return cm.activeNetwork?.takeIf { physical(it) } ?: cm.allNetworks.firstOrNull { physical(it) }
    }

    /** Whether [network] routes IPv6 to the internet (a protected probe bound to it). */
    internal fun ipv6RouteOn(network: Network?): Boolean {
        if (network == null) return false
        // Each probe socket is protected from the VPN and bound to the network, so it tests that
        // network's route and not the tunnel.
        return RouteProbe.reachableAny(RouteProbe.V6_HOSTS) { socket ->
            protect(socket)
            network.bindSocket(socket)
        }
    }

    private fun ensureNetworkSelector() {
        // At most one selector at a time; stopAll without an anchor and onDestroy stop it.
        if (selector != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val created = NetworkSelector(
            cm,
            protect = { protect(it) },
            onSettled = { net, _, _ -> onNetworkSettled(net) },
            onLost = { machine(ConnectionStateMachine.Event.NetworkLost) },
        )
        selector = created
        runCatching { created.start() }.onFailure { Log.w(TAG, "network selector not started", it) }
    }

    private fun stopNetworkSelector() {
        selector?.let { runCatching { it.stop() } }
        selector = null
    }

    private fun onNetworkSettled(network: Network) {
        machine(ConnectionStateMachine.Event.NetworkSettled(network.networkHandle))
        val deferred = deferredEntryId
        // Only a deferred entry with nothing running is relaunched. The deferral is cleared first,
        // so it fires once.
        if (deferred > 0L && !running) {
            deferredEntryId = -1L
            DiagLog.info("lift.network_back", "entry_id" to deferred)
            val ticket = newAutomationTicket("network_change")
            relaunch(deferred, AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.NETWORK_CHANGE_RECONNECT), automationGate(ticket))
        }
    }

    private fun machine(event: ConnectionStateMachine.Event) {
        // Events arrive from the main thread, the mode thread and selector callbacks; the lock
        // handles them one at a time.
        synchronized(stateMachine) { stateMachine.on(event) }
    }

    private fun onMachineAction(action: ConnectionStateMachine.Action) {
        when (action) {
            is ConnectionStateMachine.Action.Reaffirm -> {
                val cm = getSystemService(ConnectivityManager::class.java) ?: return
                val network = cm.allNetworks.firstOrNull { it.networkHandle == action.net } ?: return
                // Underlying networks change only while a TUN anchor exists. mihomo also redials
                // WireGuard on the reaffirmed network.
                if (tunAnchor != null) runCatching { ApiModelOutlines.setUnderlyingNetworks(this, arrayOf(network)) }
                if (currentEngine == "mihomo") runCatching { engineService?.redialWireguard() }
                DiagLog.info("network.reaffirm", "net" to action.net)
            }
            ConnectionStateMachine.Action.ClearUnderlying -> {
                if (tunAnchor != null) runCatching { ApiModelOutlines.setUnderlyingNetworks(this, null) }
                DiagLog.info("network.lost")
            }
            // No action is taken here; engine starts come only from start intents.
            ConnectionStateMachine.Action.StartEngine -> Unit
        }
    }

    /**
     * Lockdown is read only from API 29, and a failed read counts as off.
     */
    private fun lockdown(): Boolean =
        Build.VERSION.SDK_INT >= 29 && runCatching { ApiModelOutlines.isLockdownEnabled(this) }.getOrDefault(false)

    // ---- watchdog ---------------------------------------------------------------------------

    /**
     * The connection probe: a ping through the lift's test listener (its result rides the status
     * broadcast as `ping_ms`), the tunnel name check, and the doze escalation on a dead streak.
     */
    private fun startProbeLoop() {
        probeJob?.cancel()
        RecoveryCounters.inc(this, RecoveryCounters.PING_STARTED)
        // The port is read once. Port 0 means no test listener, so there is no ping and no tick
        // counts as dead.
        val port = testSocksPort
        probeJob = scope.launch {
            var lastLogged = ConnProbeHeartbeat.NEVER
            var deadStreak = 0
            while (isActive && running) {
                // Long.MIN_VALUE marks no ping at all; -1 from the ping marks a failed one.
                val ms = if (port > 0) pingThroughTestListener(port) else Long.MIN_VALUE
                val dead = port > 0 && ms < 0
                // Consecutive dead ticks; any tick that is not dead resets the count.
                deadStreak = if (dead) deadStreak + 1 else 0
                val tunnel = if (tunAnchor != null) tunnelNetwork() else null
                val name = TunnelNameCheck.state(running, tunnel?.let { TunnelNameLookupProbe(it) })
                val suspicious = dead || name == TunnelNameCheck.FAIL || name == TunnelNameCheck.SLOW
                val now = System.currentTimeMillis()
                // Logged on the heartbeat schedule or whenever something looks wrong, as
                // ConnProbeHeartbeat decides.
                if (ConnProbeHeartbeat.shouldLog(running, suspicious, now, lastLogged)) {
                    DiagLog.info("conn.probe", "ping_ms" to ms, "dead_streak" to deadStreak, "tunnel_name" to name)
                    lastLogged = now
                }
                // A good ping resets the escalation budget and rides the status broadcast.
                if (ms >= 0) {
                    escalationsUsed = 0
                    broadcast(lastStatus, ms)
                } else if (dead) {
                    // The first dead tick keeps the broken state for diagnostics a while.
                    if (deadStreak == 1) {
                        // Arms the hold here and in the engine process for the same number of
                        // seconds.
                        DiagnosticHold.arm(DIAGNOSTIC_HOLD_S)
                        runCatching { engineService?.armSocketWatch(DIAGNOSTIC_HOLD_S) }
                    }
                    // Escalation waits while the diagnostic hold lasts.
                    if (!DiagnosticHold.active()) escalateIfDead(deadStreak)
                }
                delay(PROBE_PERIOD_MS)
            }
        }
    }

    private fun pingThroughTestListener(port: Int): Long = runCatching {
        val started = System.nanoTime()
        // Goes through the local SOCKS test listener; the default Authenticator installed in
        // applyTestCreds is what the JDK asks for SOCKS credentials.
        val connection = URL(PING_URL).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))) as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        try {
            // Reading responseCode forces the request. The elapsed nanoseconds become
            // milliseconds, so 230_000_000 ns gives 230.
            connection.responseCode
            (System.nanoTime() - started) / 1_000_000L
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(-1L)

    private fun tunnelNetwork(): Network? {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return null
        // The first network with VPN transport, which the name check probes.
        return cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    private fun escalateIfDead(deadStreak: Int) {
        val now = SystemClock.elapsedRealtime()
        // No earlier escalation counts as infinitely long ago, and the decision also sees the
        // intent flag and whether a physical network exists.
        val verdict = DozeEscalation.decide(
            deadStreak, escalationsUsed, lastEscalationAt?.let { now - it } ?: Long.MAX_VALUE,
            LiveLift.load(this).intended,
        ) { livePhysicalNetwork() != null }
        // Hold does nothing. Any other verdict spends one escalation and relaunches the running
        // entry cold, behind a gate.
        if (verdict is DozeEscalation.Verdict.Hold) return
        escalationsUsed++
        lastEscalationAt = now
        recoveryGeneration++
        RecoveryCounters.inc(this, RecoveryCounters.DOZE_ESCALATED)
        val ticket = newAutomationTicket("watchdog")
        relaunch(runningEntryId, AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.WATCHDOG_COLD_REVIVE), automationGate(ticket))
    }

    // ---- status -----------------------------------------------------------------------------

    internal fun broadcast(status: String, pingMs: Long = Long.MIN_VALUE) {
        // lastStatus and the extras change before sending, so companion readers see the new state.
        lastStatus = status
        lastStatusExtras = statusExtras()
        val intent = statusIntent(status)
        // The ping value, Long.MIN_VALUE when none was measured, is added through PingMsExtra.
        PingMsExtra(pingMs).invoke(intent)
        sendBroadcast(intent)
    }

    /**
     * setPackage keeps the broadcast inside this app.
     */
    private fun statusIntent(status: String): Intent =
        Intent(ACTION_STATUS).setPackage(packageName)
            .putExtra(EXTRA_STATUS, status)
            .putExtra(EXTRA_RUNNING, running)
            .putExtra(EXTRA_ENTRY_ID, runningEntryId)

    private fun statusExtras(): StatusExtras? {
        // A lockdown refusal takes precedence over any live presentation.
        if (refusedByLockdown) return StatusExtras(LiftRefused.LockdownIncompatible.TEXT, null, null)
        val p = if (running) presentation() else null
        return p?.let { StatusExtras(it.lockdownWarning, it.share ?: it.rulesLabel, it.modeLabel) }
    }

    private fun publish(text: String) {
        broadcast(text)
        updateNotification(text)
    }

    private fun publishConnected() {
        val base = MaskingStatusHolder.applyToConnectedStatus(STATUS_CONNECTED)
        // The masking holder adjusts the base text; any lift notice follows after a middle dot.
        publish(liftNotice?.let { "$base · ${it.message}" } ?: base)
    }

    private fun presentation(): LiftPresentation? {
        val s = session ?: return null
        // Null without a session or a snapshot, for example while a start is still under way.
        val snapshot = s.snapshot ?: return null
        return LiftPresentation.fromLive(snapshot, s.shareSuppression, s.rulesNotApplied, ProxyShareInfo.lanIpv4(), lockdown())
    }

    private fun liveConnectionInfo(): ConnectionInfo? {
        val s = session ?: return null
        // The meter gets the cumulative bytes of the app UID with the time and derives the traffic
        // figure from them.
        val traffic = s.meter?.record(
            TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0L),
            TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0L),
            SystemClock.elapsedRealtime(),
        )
        val p = presentation()
        return ConnectionInfo(
            entryId = s.entryId,
            serverName = s.name,
            protocol = null,
            engine = s.engine,
            uptimeMs = SystemClock.elapsedRealtime() - s.startedElapsedMs,
            traffic = traffic,
            network = networkInfo(),
            share = s.share?.let { ConnectionInfo.Share(it, ProxyShareInfo.lanIpv4()) },
            handshake = handshake(s),
            masking = MaskingStatusHolder.detailLine(s.failoverToOff),
            modeLabel = p?.modeLabel,
            shareLine = p?.share,
            login = p?.login,
            rulesLabel = p?.rulesLabel,
        )
    }

    private fun networkInfo(): ConnectionInfo.Network? {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return null
        val network = livePhysicalNetwork() ?: return null
        val caps = cm.getNetworkCapabilities(network)
        val kind = when {
            caps == null -> ConnectionInfo.NetworkKind.OTHER
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionInfo.NetworkKind.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionInfo.NetworkKind.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionInfo.NetworkKind.ETHERNET
            else -> ConnectionInfo.NetworkKind.OTHER
        }
        return ConnectionInfo.Network(kind, cm.getLinkProperties(network)?.interfaceName)
    }

    private fun handshake(s: ConnSession): ConnectionInfo.Handshake {
        val tag = s.handshakeTag ?: return ConnectionInfo.Handshake.NotApplicable
        val answer = runCatching { engineService?.wireguardHandshakeFact(tag) }.getOrNull()
        // The handshake time converts from nanoseconds to milliseconds by dividing by 1_000_000;
        // any other answer means no handshake.
        return when (val fact = MihomoLib.HandshakeFact.decode(answer)) {
            is MihomoLib.HandshakeFact.Handshake -> ConnectionInfo.Handshake.At(fact.unixNano / 1_000_000L)
            else -> ConnectionInfo.Handshake.None
        }
    }

    private fun claimForeground(text: String) {
        foregroundClaims++
        val notification = buildNotification(text)
        // From API 34 a foreground service type must be given; this service uses the
        // system-exempted type.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        inForeground = true
    }

    internal fun updateNotification(text: String) {
        // Does nothing once the service has left the foreground.
        if (!inForeground) return
        runCatching { getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text)) }
    }

    private fun buildNotification(text: String): Notification {
        // Tapping opens the launcher activity. FLAG_IMMUTABLE is required for pending intents from
        // API 31.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(runningEntryName?.takeIf { it.isNotBlank() } ?: "Shimmer")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** The widget and the quick-settings tile read the new state. */
    private fun refreshSurfaces() {
        runCatching { ShimmerWidgetProvider.refreshAll(this) }
        // Asks the system to bind the tile so that it rereads the state.
        runCatching { TileService.requestListeningState(this, ComponentName(this, VpnTileService::class.java)) }
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Runs [block] on the mode thread, where engines start and stop one at a time. */
    internal fun postToMode(label: String, block: () -> Unit) {
        modeHandler.post {
            // Tasks still queued when onDestroy runs do nothing.
            if (destroyed) return@post
            // Exceptions are logged and swallowed, so one failed task does not end the mode
            // thread.
            try {
                block()
            } catch (e: Exception) {
                Log.e(TAG, "mode task $label failed", e)
                DiagLog.error("service.mode_task_failed", "label" to label, "err" to e.javaClass.simpleName, "msg" to (e.message ?: ""))
            }
        }
    }

    internal fun applyTestCreds(creds: TestCreds) {
        testSocksUser = creds.user
        testSocksPass = creds.pass
        testSocksPort = creds.effectiveSocksPort
        // Only a positive port installs a new default authenticator, and that setting applies to
        // the whole process.
        if (creds.effectiveSocksPort > 0) Authenticator.setDefault(TestCredsAuthenticator(creds.effectiveSocksPort, this))
    }

    /** The digest that tags a single document for a replay. */
    internal fun replayDigest(document: String): String = PreparedConfig.digestOf(document.toByteArray(Charsets.UTF_8))
}

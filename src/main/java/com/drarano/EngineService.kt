package com.drarano

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.drarano.engine.DocumentCarrier
import java.io.File

class EngineService : Service() {

    companion object {
        /** The seam the binder drives the engine cores through. Production binds the JNI-backed [NativeEngineCores];
         *  a test may swap in a fake and restore it via [resetCoresForTest]. `@Volatile` so the swap is visible across
         *  the binder threads. */
        @Volatile
        internal var cores: EngineCores = NativeEngineCores

        /** Restore the production engine-core binding after a test swapped in a [EngineCores] fake. */
        internal fun resetCoresForTest() {
            cores = NativeEngineCores
        }

        private val GSON = Gson()

        /** Answer the WireGuard handshake fact for [tag] through [read]; `""` when mihomo is not loaded or the read fails. */
        fun answerHandshakeFact(loadedEngine: String?, tag: String, read: (String) -> String?): String {
            // Only an exact "mihomo" reaches the read. A null loadedEngine (nothing started yet)
            // answers "" as well.
            if (loadedEngine != "mihomo") return ""
            return try {
                read(tag) ?: ""
            } catch (e: LinkageError) {
                ""
            } catch (e: Exception) {
                ""
            }
        }

        /** Arm the WireGuard handshake requirement for [tag] through [arm]; returns the error string (empty = armed). */
        fun armHandshakeRequirement(loadedEngine: String?, tag: String, arm: (String) -> String?): String {
            // Only "xray" is refused up front. A null loadedEngine still reaches [arm].
            if (loadedEngine == "xray") return "wg-hs/1: the loaded engine is xray, not mihomo"
            return try {
                arm(tag) ?: "wg-hs/1: the core gave no answer"
            } catch (e: LinkageError) {
                "wg-hs/1: the embedded core predates the contract"
            } catch (e: Exception) {
                "wg-hs/1: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /**
         * Merge the masking snapshot (a blank snapshot reads as `{}`) with [configVersionRef] when it is non-empty, and
         * with the non-null `carrierMap` and `maskingEnabledCount` entries of [carrierMapJson] when that is not blank.
         * Malformed JSON throws.
         */
        fun buildCanonicalMaskingConfigJson(
            maskingSnapshotJson: String,
            configVersionRef: String,
            carrierMapJson: String,
        ): String {
            // asJsonObject throws when the snapshot parses to an array or primitive, and that
            // propagates to the caller.
            val canonical = JsonParser.parseString(maskingSnapshotJson.ifBlank { "{}" }).asJsonObject
            if (configVersionRef.isNotEmpty()) {
                // addProperty overwrites any "configVersionRef" already in the snapshot.
                canonical.addProperty("configVersionRef", configVersionRef)
            }
            if (!carrierMapJson.isNullOrBlank()) {
                val carrier = JsonParser.parseString(carrierMapJson).asJsonObject
                // A present key overwrites the snapshot's entry. An explicit JSON null leaves the
                // snapshot's value in place.
                carrier.get("carrierMap")?.takeIf { !it.isJsonNull }?.let { canonical.add("carrierMap", it) }
                carrier.get("maskingEnabledCount")?.takeIf { !it.isJsonNull }?.let {
                    canonical.add("maskingEnabledCount", it)
                }
            }
            // For example, snapshot {"a":1}, ref "v7" and carrier
            // {"carrierMap":{"x":2},"maskingEnabledCount":null} give
            // {"a":1,"configVersionRef":"v7","carrierMap":{"x":2}}.
            return GSON.toJson(canonical)
        }
    }

    /** The engine-core entry points the binder starts the cores through. */
    interface EngineCores {
        /** xray-core start: stops any prior instance, sets the asset path, hands the TUN fd (if any), then starts
         *  from [configJson]. Returns the error string (empty = ok). */
        fun xray(assetPath: String, tunFd: Int?, configJson: String): String

        /** mihomo-core start: initialises [homeDir], stops any prior instance, hands the TUN fd (if any), then starts
         *  from [configYaml]. Returns the error string (empty = ok). */
        fun mihomo(homeDir: String, tunFd: Int?, configYaml: String): String
    }

    /** The production [EngineCores]: the JNI-backed xray + mihomo entry points. Reached only via the bound [cores]. */
    private object NativeEngineCores : EngineCores {
        override fun xray(assetPath: String, tunFd: Int?, configJson: String): String {
            // xray is stopped before the asset path and fd are set, so a prior instance is not
            // still running when they change.
            XrayLib.xrayStop()
            // Point xray-core's asset loader at the given directory.
            XrayLib.xraySetAssetPath(assetPath)
            tunFd?.let { XrayLib.xraySetTunFd(it) }
            return XrayLib.xrayStart(configJson)
        }

        override fun mihomo(homeDir: String, tunFd: Int?, configYaml: String): String {
            // Here init runs before stop, so the home dir is set up before any prior instance is
            // stopped.
            MihomoLib.mihomoInit(homeDir)
            MihomoLib.mihomoStop()
            tunFd?.let { MihomoLib.mihomoSetTunFd(it) }
            return MihomoLib.mihomoStart(configYaml)
        }
    }

    val TAG = "EngineService"

    // Which core was last started in this process; the mihomo-only IPC methods gate on it.
    var loadedEngine: String? = null

    private val binder = object : IEngineService.Stub() {

        /** Start xray in-process, adopting the caller's TUN fd via `detachFd()`. */
        override fun startXray(tunFd: ParcelFileDescriptor, configJson: String): String =
            launchXray("startXray", configJson) { tunFd.detachFd() }

        /** Start mihomo in-process with [homeDir] as its home dir, adopting the caller's TUN fd via `detachFd()`. */
        override fun startMihomo(tunFd: ParcelFileDescriptor, configYaml: String, homeDir: String): String =
            launchMihomo("startMihomo", configYaml, homeDir) { tunFd.detachFd() }

        /** The start envelope shared by the xray starts — log, mark, start, surface, normalize. */
        private fun launchXray(op: String, configJson: String, detachTun: (() -> Int?)?): String {
            return try {
                Log.i(TAG, "$op: loading liboxrayjni")
                // Set before the start, so a start that fails still leaves loadedEngine naming
                // this core. stop() then calls this core's stop.
                loadedEngine = "xray"
                // `detachTun == null` for the NoTun variants, which hand the core no fd.
                val tunFdInt = detachTun?.invoke()
                refreshLiftedHistory()
                // Starting through the [cores] seam lets a test fake receive the same arguments as
                // the native cores.
                val result = cores.xray(filesDir.absolutePath, tunFdInt, configJson)
                if (result.isNotEmpty()) CoreLogcat.error(TAG, "xrayStart error: $result")
                else Log.i(TAG, "xrayStart: ok")
                result
            } catch (e: Exception) {
                CoreLogcat.error(TAG, "$op exception", e)
                // Any exception, including a core-side throw, is returned as the error string
                // instead of crossing the binder.
                e.message ?: "unknown error in $op"
            }
        }

        private fun launchMihomo(op: String, configYaml: String, homeDir: String, detachTun: (() -> Int?)?): String {
            return try {
                Log.i(TAG, "$op: loading libmihomojni")
                // Set before the start, so a failed start still leaves "mihomo" and the
                // mihomo-only calls keep answering.
                loadedEngine = "mihomo"
                // `detachTun == null` for the NoTun variants, which hand the core no fd.
                val tunFdInt = detachTun?.invoke()
                refreshLiftedHistory()
                val result = cores.mihomo(homeDir, tunFdInt, configYaml)
                if (result.isNotEmpty()) CoreLogcat.error(TAG, "mihomoStart error: $result")
                else Log.i(TAG, "mihomoStart: ok")
                result
            } catch (e: Exception) {
                CoreLogcat.error(TAG, "$op exception", e)
                e.message ?: "unknown error in $op"
            }
        }

        /**
         * Read the config document from the on-disk [configPath], then start via [startXray]. A missing document, or
         * one outside `filesDir`, is refused: the tun pfd is closed and an error string is returned; no engine starts.
         */
        override fun startXrayFromFile(tunFd: ParcelFileDescriptor, configPath: String): String {
            val configJson = readDocument(configPath)
                ?: return refuseDocument(tunFd, "xray", configPath)
            return startXray(tunFd, configJson)
        }

        override fun startMihomoFromFile(tunFd: ParcelFileDescriptor, configPath: String, homeDir: String): String {
            val configYaml = readDocument(configPath)
                ?: return refuseDocument(tunFd, "mihomo", configPath)
            return startMihomo(tunFd, configYaml, homeDir)
        }

        /** Like the FromFile starts, but hands the core no TUN fd. */
        override fun startXrayNoTunFromFile(configPath: String): String {
            val configJson = readDocument(configPath)
                ?: return refuseDocumentNoTun("xray", configPath)
            return launchXray("startXrayNoTun", configJson, detachTun = null)
        }

        override fun startMihomoNoTunFromFile(configPath: String, homeDir: String): String {
            val configYaml = readDocument(configPath)
                ?: return refuseDocumentNoTun("mihomo", configPath)
            return launchMihomo("startMihomoNoTun", configYaml, homeDir, detachTun = null)
        }

        /** A document that is missing or escapes `filesDir` starts no engine and (unlike [refuseDocument]) closes no
         *  fd — there is none. Returns an error string. */
        private fun refuseDocumentNoTun(engine: String, configPath: String): String {
            // runCatching with "?" keeps the error message buildable whatever path string arrives.
            val name = runCatching { File(configPath).name }.getOrDefault("?")
            Log.e(TAG, "start${engine}NoTun: config carrier unreadable ($name)")
            return "config carrier unreadable: $name"
        }

        /** Read the config document from [configPath], allowed only if it lies inside `filesDir`.
         *  null ⇒ missing, outside or unreadable ⇒ refuse. */
        private fun readDocument(configPath: String): String? {
            val file = File(configPath)
            // The containment check runs before any read. A path outside filesDir is never opened.
            if (!DocumentCarrier.isInside(filesDir, file)) return null
            // Read failures become null, so a missing and an unreadable file are refused the same
            // way.
            return runCatching { file.readText() }.getOrNull()
        }

        private fun refuseDocument(tunFd: ParcelFileDescriptor, engine: String, configPath: String): String {
            // The refused path never calls detachFd, so the pfd still owns the fd and must be
            // closed here.
            runCatching { tunFd.close() } // don't leak the caller's tun fd
            val name = runCatching { File(configPath).name }.getOrDefault("?")
            Log.e(TAG, "start$engine: config carrier unreadable ($name)")
            return "config carrier unreadable: $name"
        }

        /**
         * Install (or clear, on null) the cross-process socket protector for mihomo. Each protect call wraps the fd
         * in a [ParcelFileDescriptor] for the remote [IProtector], records the verdict with [SocketWatch], and
         * returns false if the call fails.
         */
        override fun setProtector(protector: IProtector?) {
            Log.i(TAG, "setProtector: ${if (protector == null) "cleared" else "installed"}")
            if (protector == null) {
                MihomoLib.mihomoSetProtector(null)
            } else {
                MihomoLib.mihomoSetProtector(object : MihomoLib.SocketProtector {
                    override fun protect(fd: Int): Boolean =
                        try {
                            // ParcelFileDescriptor.fromFd dups the fd. `use` closes only that
                            // duplicate, and the core's own socket fd stays open after protect
                            // returns.
                            val verdict = ParcelFileDescriptor.fromFd(fd).use { pfd ->
                                protector.protect(pfd)
                            }
                            // Only a completed remote call reaches SocketWatch. A thrown call
                            // returns false without recording a verdict.
                            SocketWatch.onProtect(fd, verdict)
                            verdict
                        } catch (e: Exception) {
                            Log.w(TAG, "protect($fd) cross-process failed", e)
                            false
                        }
                })
            }
        }

        override fun armSocketWatch(seconds: Int) {
            // The diagnostic source is installed before arming, so the armed watch reads through
            // readWireguardDiag and its mihomo gate.
            SocketWatch.setDiagSource { readWireguardDiag() }
            SocketWatch.arm(seconds)
        }

        /** The mihomo WireGuard diagnostic read straight from the JNI; `""` when mihomo is not loaded. */
        override fun wireguardDiag(): String = readWireguardDiag()

        /** Redial the mihomo WireGuard peers; returns the core's count, or 0 when mihomo is not loaded or the call fails. */
        override fun redialWireguard(): Int {
            if (loadedEngine != "mihomo") return 0
            return try {
                // Returns the core's count unchanged. Only a thrown Exception maps to 0.
                MihomoLib.mihomoRedialWireguard()
            } catch (e: Exception) {
                Log.w(TAG, "redialWireguard failed", e)
                0
            }
        }

        /** The mihomo WireGuard diagnostic, or `""` when mihomo is not loaded or the read fails. */
        fun readWireguardDiag(): String {
            if (loadedEngine != "mihomo") return ""
            return try {
                MihomoLib.mihomoWireguardDiag()
            } catch (e: LinkageError) {
                ""
            } catch (e: Exception) {
                ""
            }
        }

        /** The WireGuard implementation the mihomo core reports; `""` when mihomo is not loaded or the read fails. */
        override fun wireguardImpl(): String {
            if (loadedEngine != "mihomo") return ""
            return try {
                MihomoLib.mihomoWireguardImpl()
            } catch (e: LinkageError) {
                Log.w(TAG, "wireguardImpl unavailable: embedded core predates contract K6", e)
                ""
            } catch (e: Exception) {
                Log.w(TAG, "wireguardImpl failed", e)
                ""
            }
        }

        /** Arm the handshake requirement for [tag]; returns the error string (empty = armed). */
        override fun requireHandshake(tag: String): String {
            val err = armHandshakeRequirement(loadedEngine, tag) { MihomoLib.mihomoRequireHandshake(it) }
            if (err.isNotEmpty()) {
                Log.w(TAG, "requireHandshake: not armed: $err")
            } else {
                Log.i(TAG, "requireHandshake: armed")
            }
            return err
        }

        override fun wireguardHandshakeFact(tag: String): String =
            answerHandshakeFact(loadedEngine, tag) { MihomoLib.mihomoWireguardHandshakeFact(it) }

        /**
         * Hand the canonical masking config (see [buildCanonicalMaskingConfigJson]) to the mihomo core. Returns the
         * core's refusal reason (empty = ok), or the exception message if building or applying fails.
         */
        override fun applyMasking(
            maskingSnapshotJson: String,
            configVersionRef: String,
            carrierMapJson: String,
        ): String =
            try {
                val canonical = buildCanonicalMaskingConfigJson(maskingSnapshotJson, configVersionRef, carrierMapJson)
                Log.i(TAG, "applyMasking: preflight (canonicalLen=${canonical.length})")
                val reason = MihomoLib.mihomoApplyMasking(canonical)
                if (reason.isNotEmpty()) {
                    // A non-empty reason is the core refusing the config, and it is returned to
                    // the caller as is.
                    Log.e(TAG, "applyMasking preflight failed (class 4a): $reason")
                } else {
                    Log.i(TAG, "applyMasking: ok")
                }
                reason
            } catch (e: Exception) {
                // A parse/JNI failure must not crash IPC; return it as the reason.
                Log.e(TAG, "applyMasking exception", e)
                e.message ?: "unknown error in applyMasking"
            }

        /** Relay the mihomo core's masking status callbacks to [cb]; null clears the registration. */
        override fun registerMaskingStatus(cb: IMaskingStatus?) {
            if (cb == null) {
                Log.i(TAG, "registerMaskingStatus: cleared")
                // Clearing is best-effort. A failure is only logged, so the caller is never sent
                // an exception.
                runCatching { MihomoLib.mihomoRegisterMaskingStatus(null) }
                    .onFailure { Log.w(TAG, "registerMaskingStatus(null) failed", it) }
                return
            }
            Log.i(TAG, "registerMaskingStatus: installed")
            MihomoLib.mihomoRegisterMaskingStatus(object : MihomoLib.MaskingStatusListener {
                override fun onMaskingStatus(json: String) {
                    try {
                        // Catching here keeps a dead or failing client from throwing back into the
                        // core's callback thread.
                        cb.onMaskingStatus(json)
                    } catch (e: Exception) {
                        Log.w(TAG, "onMaskingStatus forward failed", e)
                    }
                }
            })
        }

        override fun stop() {
            Log.i(TAG, "stop: engine=$loadedEngine")
            when (loadedEngine) {
                "xray" -> runCatching { XrayLib.xrayStop() }
                "mihomo" -> runCatching { MihomoLib.mihomoStop() }
            }
            stopSelf()
        }
    }

    private var stderrSink: java.io.FileOutputStream? = null

    override fun onCreate() {
        super.onCreate()
        // The engine cores write their failures to native stderr (FD 2), which logcat doesn't show for this
        // process; redirect it into a file under filesDir.
        runCatching {
            // false truncates the file, so each process start begins a fresh log.
            val sink = java.io.FileOutputStream(java.io.File(filesDir, "engine_native_stderr.log"), false)
            // Held in a field so the stream stays referenced for the service's lifetime.
            stderrSink = sink
            // dup2 points FD 2 at the file, so all later native stderr writes in this process land
            // there.
            android.system.Os.dup2(sink.fd, android.system.OsConstants.STDERR_FILENO)
        }.onFailure { Log.w(TAG, "onCreate: native stderr redirect failed", it) }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** Reload the lifted history through [DiagSanitizer] before a core starts. */
    fun refreshLiftedHistory() = DiagSanitizer.reloadLiftedHistory(this)

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy — killing :engine process (engine=$loadedEngine)")
        // Ends the whole process after super.onDestroy(), so native core state, the stderr
        // redirect and loadedEngine never carry into the next bind. A later bind starts a fresh
        // process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}

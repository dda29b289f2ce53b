/*
 * Starts the xray engine for the VPN service. It announces the start, lets the share gate take
 * over if it handles it, then fires an endpoint probe and prepares logs, assets and a
 * profile-based GEO merge. When the snapshot's mode has TUN, it reuses or establishes a VPN
 * interface; otherwise it releases anchors and passes a null descriptor. The descriptor and config
 * then go to the bound engine service. Failures reach the post-failure share gate first, then the
 * error funnel.
 */
package com.drarano.engine

import android.util.Log
import android.os.ParcelFileDescriptor
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.profile.GeoMerger
import com.drarano.db.profile.ProfileResolver
import com.drarano.db.profile.ProfileWithActions
import com.drarano.dnsresolve.ConfigDialect
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * xray engine launch for [TunVpnService].
 */

internal fun TunVpnService.startXrayMode(config: PreparedConfig, expected: PreparedConfig.Fingerprint, entryId: Long = -1L, wasAlive: Boolean = false, originDocument: String? = null, snapshot: LiftSnapshot, shareSuppressed: Boolean, replay: TunVpnService.LiftReplayArtifact? = null) {
    beginEngineStart("xray", "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026")
    // Share gate before start: when it handles this start, nothing else runs.
    if (shareGateBeforeStart("xray", snapshot, shareSuppressed, replay)) return
    // The probe gets the first name found in the origin document read as xray JSON, or null when
    // there is no origin document.
    EndpointProbe.fire("xray", originDocument?.let { EndpointProbe.firstNameIn(it, ConfigDialect.XRAY_JSON) })
    try {
        val fd: ParcelFileDescriptor?
        capEngineLogs(filesDir)
        extractXrayAssets()
        // A failed profile lookup is logged and treated as no profile, so the start goes on
        // without a GEO merge instead of aborting.
        val resolvedProfile: ProfileWithActions? = try {
            runBlocking { ProfileResolver.resolve(AppDatabase.get(this@startXrayMode), entryId) }
                ?.let { ProfileResolver.cleanForBundledRouting(this@startXrayMode, it) }
        } catch (e: Exception) {
            Log.w("XrayEngineStart", "Profile resolve failed, no GEO merge", e)
            null
        }
        GeoMerger.buildIfNeeded(this@startXrayMode, resolvedProfile)

        if (snapshot.mode.hasTun) {
            // TUN path: reuse a matching anchored interface, otherwise establish and anchor a new one.
            val builder = newBuilder()
                .setSession("shimmer-xray")
                .addAddress("10.0.0.1", 24)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("8.8.8.8")
                .setMtu(1500)
                .setBlocking(false)
            applyUnderlyingAndMetered(builder)
            applySplitTunneling(builder)
            // Only a newly established descriptor is anchored, together with the builder's spec; a
            // reused one is returned as is.
            fd = reusableEngineTun(builder) ?: establishTun(builder).also { anchorEngineTun(it, builder.spec()) }
        } else {
            // TUN-less mode: release any anchored interface.
            releaseTunAnchors()
            fd = null
        }

        val binder = bindEngineService()

        val passedPath = File(filesDir, "xray_config_passed.json")
        val err = com.drarano.engine.EngineHandoff.toXrayByTun(binder, fd, config, expected, passedPath, filesDir)
        // Any non-empty handoff result is rethrown, so the catch below handles it like any other
        // start failure.
        if (err.isNotEmpty()) throw RuntimeException("xrayStart: $err")
        afterEngineStart(entryId, wasAlive)
    } catch (e: Exception) {
        // Share gate after a failed start: when it handles the failure, the error funnel is skipped.
        if (shareGateAfterFailedStart("xray", snapshot, shareSuppressed, replay)) return
        handleEngineStartError(e, "xray", "startXrayMode")
    }
}

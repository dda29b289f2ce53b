package com.drarano

import android.content.Context
import android.content.Intent
import android.net.VpnService

import com.drarano.db.ConnectionMode

/**
 * Single place that decides whether a connection mode needs the system VPN consent.
 * TUN mode is a system VPN (VpnService.prepare); proxy-only is not.
 * The pure overloads take the consent check as a function; the [Context] overloads are
 * thin wrappers that plug in the system [VpnService.prepare].
 */
object VpnConsent {
    /**
     * In proxy-only mode [prepare] is not called at all, so the consent intent returned here
     * can only come from TUN mode.
     */
    fun intentIfRequired(mode: ConnectionMode, prepare: () -> Intent?): Intent? =
        if (mode.hasTun) prepare() else null

    /** Consent required when [intentIfRequired] returns non-null. */
    fun required(mode: ConnectionMode, prepare: () -> Intent?): Boolean =
        intentIfRequired(mode, prepare) != null

    /** Thin wrapper over the pure overload with the system [prepare]. */
    fun intentIfRequired(ctx: Context, mode: ConnectionMode): Intent? =
        intentIfRequired(mode) { systemPrepare(ctx) }

    /**
     * Always false in proxy-only mode because the consent check is skipped there. In TUN mode it
     * is true exactly when VpnService.prepare returns an intent.
     */
    fun required(ctx: Context, mode: ConnectionMode): Boolean = intentIfRequired(ctx, mode) != null

    /**
     * True in a mode without TUN when the VPN consent has not been granted: a start from the
     * tile or a shortcut then has to go through a foreground activity.
     */
    fun tileNeedsForeground(mode: ConnectionMode, prepare: () -> Intent?): Boolean =
        !mode.hasTun && prepare() != null

    /**
     * This is the inverse of required: it can only be true without TUN. So for one prepare result,
     * required and tileNeedsForeground are never both true.
     */
    fun tileNeedsForeground(ctx: Context, mode: ConnectionMode): Boolean =
        tileNeedsForeground(mode) { systemPrepare(ctx) }

    /**
     * A background start is blocked when [tileNeedsForeground] holds and the app is not
     * [whitelisted] for battery optimization.
     */
    fun backgroundStartBlocked(
        mode: ConnectionMode,
        prepare: () -> Intent?,
        whitelisted: () -> Boolean,
    ): Boolean = tileNeedsForeground(mode, prepare) && !whitelisted()

    /** Wrapper with the system consent check and [BatteryOptimization.isWhitelisted]. */
    fun backgroundStartBlocked(ctx: Context, mode: ConnectionMode): Boolean =
        backgroundStartBlocked(mode, { systemPrepare(ctx) }) {
            // Runs only when tileNeedsForeground holds, since && short-circuits. In TUN mode
            // neither the consent check nor the battery check is called.
            BatteryOptimization.isWhitelisted(ctx)
        }

    /** The only dependency on the Android framework: the system VPN consent check. */
    private fun systemPrepare(ctx: Context): Intent? = VpnService.prepare(ctx)
}

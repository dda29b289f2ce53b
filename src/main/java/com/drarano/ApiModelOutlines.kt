/*
 * Mostly one-line forwarders, annotated @JvmStatic so Java can call them as plain static methods.
 * Each forwarder either builds a platform object or calls one member of the given VpnTileService
 * or TunVpnService, and returns that result unchanged. The two noOp functions do nothing.
 */
package com.drarano

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Network
import android.service.quicksettings.Tile
import javax.net.ssl.SNIHostName

/** Thin wrappers around platform API calls. */
object ApiModelOutlines {
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        // The importance value is one of the NotificationManager IMPORTANCE_ constants; the
        // channel does nothing until it is registered with NotificationManager.
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun startService(vpnTileService: VpnTileService, intent: Intent): ComponentName? {
        // Null means no matching service was found.
        return vpnTileService.startService(intent)
    }

    @JvmStatic
    fun applicationContextOf(vpnTileService: VpnTileService): Context {
        return vpnTileService.applicationContext
    }

    @JvmStatic
    fun registerReceiver(
        vpnTileService: VpnTileService,
        broadcastReceiver: BroadcastReceiver,
        intentFilter: IntentFilter,
    ): Intent? {
        // The result is the current sticky broadcast matching the filter, or null if there is
        // none.
        return vpnTileService.registerReceiver(broadcastReceiver, intentFilter)
    }

    @JvmStatic
    fun registerReceiverWithFlags(
        vpnTileService: VpnTileService,
        broadcastReceiver: BroadcastReceiver,
        intentFilter: IntentFilter,
        flags: Int,
    ): Intent? {
        // The flags, such as RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED, control whether other
        // apps may send to this receiver.
        return vpnTileService.registerReceiver(broadcastReceiver, intentFilter, flags)
    }

    @JvmStatic
    fun qsTileOf(vpnTileService: VpnTileService): Tile? {
        // Callers must check the tile for null.
        return vpnTileService.qsTile
    }

    @JvmStatic
    fun newSniHostName(hostname: String): SNIHostName {
        // Throws IllegalArgumentException when the hostname is not a valid SNI name.
        return SNIHostName(hostname)
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun startActivityAndCollapsePending(vpnTileService: VpnTileService, pendingIntent: PendingIntent) {
        // This PendingIntent overload of startActivityAndCollapse exists only on newer API levels
        // than the Intent overload below.
        vpnTileService.startActivityAndCollapse(pendingIntent)
    }

    @JvmStatic
    fun unregisterReceiver(vpnTileService: VpnTileService, broadcastReceiver: BroadcastReceiver) {
        vpnTileService.unregisterReceiver(broadcastReceiver)
    }

    @JvmStatic
    fun startActivityAndCollapse(vpnTileService: VpnTileService, intent: Intent) {
        vpnTileService.startActivityAndCollapse(intent)
    }

    @JvmStatic
    fun isLockdownEnabled(tunVpnService: TunVpnService): Boolean {
        // True while the system's always-on VPN lockdown blocks traffic outside the VPN.
        return tunVpnService.isLockdownEnabled
    }

    @JvmStatic
    fun setUnderlyingNetworks(tunVpnService: TunVpnService, networks: Array<Network>?): Boolean {
        // Passing null makes the VPN follow the default network. The result is false if the call
        // did not take effect.
        return tunVpnService.setUnderlyingNetworks(networks)
    }

    // Intentionally empty.
    @JvmStatic
    fun noOpSecondary() {
    }
}

package com.drarano.guide

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.drarano.TunVpnService
import com.drarano.conninfo.LiftPresentation
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * Где «сейчас» живёт прокси-доступ — для связки с другого устройства.
 * Читает только готовую картинку [TunVpnService.livePresentation].
 */
object ProxyShareInfo {

    /** Адрес для выноса наружу ([address]) и нужен ли под ним логин ([authRequired]). */
    class Shown(val address: String?, val authRequired: Boolean) {
        override fun toString(): String = "Shown(address=$address, authRequired=$authRequired)"
    }

    /** Адрес share-точки из презентации; логин задан ⇒ нужна авторизация. */
    fun shown(p: LiftPresentation): Shown = Shown(p.share, p.login != null)

    /**
     * Reads the service's current presentation on every call, so nothing is cached here.
     */
    fun shown(ctx: Context): Shown = shown(TunVpnService.livePresentation(ctx))

    /**
     * Device-LAN IPv4 телефона прямо сейчас, или null.
     */
    fun lanIpv4(): String? {
        // Read the volatile field once, so the null check and the call use the same lambda even if
        // a test clears it in between.
        val override = lanIpv4OverrideForTest
        if (override != null) return override()
        return lanIpv4OfInterfaces()
    }

    // Первый site-local IPv4 среди поднятых, не loopback, не виртуальных и не tun/dummy интерфейсов.
    private fun lanIpv4OfInterfaces(): String? = runCatching {
        // If enumeration throws or finds no interfaces, the result is null rather than an
        // exception.
        Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .filter {
                // Locale.ROOT keeps the prefix match independent of the device locale.
                val name = it.name.lowercase(Locale.ROOT)
                !name.startsWith("tun") && !name.startsWith("dummy")
            }
            .flatMap { Collections.list(it.inetAddresses).asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()

    /** Test-only seam мимо NetworkInterface. */
    @VisibleForTesting
    @Volatile
    internal var lanIpv4OverrideForTest: (() -> String?)? = null
}

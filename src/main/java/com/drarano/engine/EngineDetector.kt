package com.drarano.engine

import com.drarano.db.Engine
import com.drarano.dto.EConfigType
import com.drarano.dto.ProfileItem

/**
 * Maps a [ProfileItem] to its supported engines and resolves the effective engine against the
 * user's entry default.
 *
 * [resolveEngine] applies the entry default with fallback: a preferred engine the item does not
 * support falls back to another supported engine.
 */
object EngineDetector {

    /**
     * The first matching branch wins, so order matters. A TrustTunnel item on kcp still gets
     * mihomo. A kcp item with native sing-box JSON still gets Xray.
     */
    fun supportedEngines(profile: ProfileItem): Set<Engine> = when {
        // TrustTunnel runs only on mihomo, independent of native pins and networks.
        profile.configType == EConfigType.TRUSTTUNNEL -> setOf(Engine.MIHOMO)
        // mKCP is left to Xray's own `kcp` transport.
        profile.network == "kcp" -> setOf(Engine.XRAY)
        // XHTTP is Xray-only.
        profile.network == "xhttp" -> setOf(Engine.XRAY)
        // WireGuard rows stay with Xray.
        profile.configType == EConfigType.WIREGUARD -> setOf(Engine.XRAY)
        // Hysteria2 offers two engines, neither of them Xray.
        profile.configType == EConfigType.HYSTERIA2 ->
            setOf(Engine.SINGBOX, Engine.MIHOMO)
        // Native-config rows are pinned to the core whose JSON they carry.
        profile.nativeXrayJson -> setOf(Engine.XRAY)
        profile.nativeSingboxJson -> setOf(Engine.SINGBOX)
        else -> setOf(Engine.SINGBOX, Engine.XRAY)
    }

    /**
     * Effective engine for [profile] given the entry [entryDefault]. Honours the preference when
     * supported; otherwise falls back to a supported engine.
     */
    fun resolveEngine(profile: ProfileItem, entryDefault: Engine): Engine {
        val supported = supportedEngines(profile)
        // Every multi-engine set here contains SINGBOX, so the fallbacks below always land on a
        // supported engine.
        return when (supported.size) {
            // Only one engine can run this item — the preference is moot.
            1 -> supported.first()
            else -> when (entryDefault) {
                // The user picked a core → honour it where the item supports it, else fall back.
                Engine.SINGBOX -> if (Engine.SINGBOX in supported) Engine.SINGBOX else Engine.XRAY
                // For Hysteria2, an Xray default resolves to SINGBOX.
                Engine.XRAY -> if (Engine.XRAY in supported) Engine.XRAY else Engine.SINGBOX
                // A mihomo default always resolves to mihomo.
                Engine.MIHOMO -> Engine.MIHOMO
                // AUTO: first engine in AUTO_PREFERENCE the item supports, else any supported engine.
                Engine.AUTO -> AUTO_PREFERENCE.firstOrNull { it in supported } ?: supported.first()
            }
        }
    }

    // Engine-selection priority for AUTO: Xray first, then sing-box.
    val AUTO_PREFERENCE = listOf(Engine.XRAY, Engine.SINGBOX)
}

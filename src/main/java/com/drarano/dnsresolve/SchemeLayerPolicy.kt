package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings
import java.util.Locale

/**
 * С какой схемы какие слои разрешены: для `https` — все, для остальных схем (и при её
 * отсутствии) — все, кроме [UNAUTHENTICATED_LAYER].
 */
object SchemeLayerPolicy {

    /** Слой без аутентификации; допускается только для схемы `https`. */
    val UNAUTHENTICATED_LAYER: EndpointDnsSettings.LayerKind = EndpointDnsSettings.LayerKind.PLAIN

    /**
     * Matching ignores case with Locale.ROOT, so "HTTPS" counts as https; a null or unknown scheme
     * gets every layer except PLAIN.
     */
    fun allowedLayers(scheme: String?): Set<EndpointDnsSettings.LayerKind> = when (
        scheme?.lowercase(Locale.ROOT)
    ) {
        "https" -> EndpointDnsSettings.LayerKind.entries.toSet()
        else -> EndpointDnsSettings.LayerKind.entries.toSet() - UNAUTHENTICATED_LAYER
    }

    /**
     * Builds a fresh set on every call.
     */
    fun allows(scheme: String?, layer: EndpointDnsSettings.LayerKind): Boolean =
        layer in allowedLayers(scheme)
}

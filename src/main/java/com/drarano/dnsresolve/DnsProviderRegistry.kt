package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings.BuiltinProvider
import com.drarano.db.EndpointDnsSettings.LayerKind
import com.drarano.parsing.HostForm

/**
 * Встроенный реестр публичных DNS-провайдеров: адреса, TLS-имена и пути DoH для каждого слоя.
 *
 * IP здесь — только «куда коннектиться», идентичность сервера задаёт `tlsName` (SNI).
 */
object DnsProviderRegistry {
    /** Порт обычного DNS. */
    const val PORT_PLAIN = 53

    /** Порт DNS over TLS. */
    const val PORT_DOT = 853

    /** Стандартный HTTPS-порт DoH. */
    const val PORT_DOH = 443

    /** [provider] не поддерживает [layer] или не зарегистрирован ⇒ null. */
    fun endpoint(provider: BuiltinProvider, layer: LayerKind): ProviderEndpoint? {
        // A provider that does not support the layer gives null even when it has a registration.
        if (!provider.supports(layer)) return null
        // A provider that supports the layer but has no entry in the registrations map also gives
        // null.
        val registration = registrations[provider] ?: return null
        return when (layer) {
            // Plain DNS lists the IPv4 literals first, then IPv6, and has no TLS name, so no
            // server identity is checked.
            LayerKind.PLAIN -> ProviderEndpoint(
                providerId = provider.id,
                layer = layer,
                literals = registration.v4 + registration.v6,
                port = PORT_PLAIN,
                tlsName = null,
                httpPath = null
            )
            // The literals are only where to connect. `dohName` is sent as SNI and must match the
            // certificate; `dohPath` is the HTTP path on that host.
            LayerKind.DOH -> ProviderEndpoint(
                providerId = provider.id,
                layer = layer,
                literals = registration.v4 + registration.v6,
                port = PORT_DOH,
                tlsName = registration.dohName,
                httpPath = registration.dohPath
            )
            // The DoT name is kept apart from the DoH name because they can differ: CLOUDFLARE
            // uses `one.one.one.one` for DoT but `cloudflare-dns.com` for DoH.
            LayerKind.DOT -> ProviderEndpoint(
                providerId = provider.id,
                layer = layer,
                literals = registration.v4 + registration.v6,
                port = PORT_DOT,
                tlsName = registration.dotName,
                httpPath = null
            )
        }
    }

    /**
     * Точка обычного DNS по произвольному дескриптору `CUSTOM`; null, если дескриптор — не
     * IP-литерал. Идентичность такой точки не проверяется.
     */
    fun customEndpoint(descriptor: String?): ProviderEndpoint? {
        // Anything HostForm does not accept as an IP literal gives null, so a custom descriptor
        // never needs a name lookup of its own.
        val literal = HostForm.literalAddressOrNull(descriptor) ?: return null
        // A custom endpoint is always plain DNS with one literal and no TLS name.
        return ProviderEndpoint(
            providerId = "custom",
            layer = LayerKind.PLAIN,
            literals = listOf(literal),
            port = PORT_PLAIN,
            tlsName = null,
            httpPath = null
        )
    }

    /**
     * Пригодная для транспорта точка провайдера.
     *
     * `tlsName` задан для DoH и DoT, `httpPath` — только для DoH; обычному DNS не нужно ни то,
     * ни другое.
     */
    data class ProviderEndpoint(
        val providerId: String,
        val layer: LayerKind,
        val literals: List<String>,
        val port: Int,
        val tlsName: String?,
        val httpPath: String?
    )

    /**
     * Each provider has one name per TLS layer, because its DoH and DoT names may differ.
     */
    private data class Registration(
        val v4: List<String>,
        val v6: List<String>,
        val dohName: String,
        val dohPath: String,
        val dotName: String
    )

    /**
     * Адреса и имена встроенных провайдеров. У CONTROLD путь DoH и имя DoT различаются
     * (`/p0` и `p0.freedns.controld.com`).
     */
    private val registrations: Map<BuiltinProvider, Registration> = mapOf(
        BuiltinProvider.CLOUDFLARE to Registration(
            v4 = listOf("1.1.1.1", "1.0.0.1"),
            v6 = listOf("2606:4700:4700::1111", "2606:4700:4700::1001"),
            dohName = "cloudflare-dns.com",
            dohPath = "/dns-query",
            dotName = "one.one.one.one"
        ),
        BuiltinProvider.GOOGLE to Registration(
            v4 = listOf("8.8.8.8", "8.8.4.4"),
            v6 = listOf("2001:4860:4860::8888", "2001:4860:4860::8844"),
            dohName = "dns.google",
            dohPath = "/dns-query",
            dotName = "dns.google"
        ),
        BuiltinProvider.QUAD9 to Registration(
            v4 = listOf("9.9.9.9", "149.112.112.112"),
            v6 = listOf("2620:fe::fe", "2620:fe::9"),
            dohName = "dns.quad9.net",
            dohPath = "/dns-query",
            dotName = "dns.quad9.net"
        ),
        BuiltinProvider.MULLVAD to Registration(
            v4 = listOf("194.242.2.2"),
            v6 = listOf("2a07:e340::2"),
            dohName = "dns.mullvad.net",
            dohPath = "/dns-query",
            dotName = "dns.mullvad.net"
        ),
        BuiltinProvider.CONTROLD to Registration(
            v4 = listOf("76.76.2.0", "76.76.10.0"),
            v6 = listOf("2606:1a40::", "2606:1a40:1::"),
            dohName = "freedns.controld.com",
            dohPath = "/p0",
            dotName = "p0.freedns.controld.com"
        )
    )
}

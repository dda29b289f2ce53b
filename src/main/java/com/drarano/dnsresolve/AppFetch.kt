/*
 * Performs HTTPS GET requests, following redirects by hand under one overall deadline. get parses
 * the URL into an HttpTarget and then loops, asking AppHttpClient for one hop at a time. On a
 * redirect it builds the next target from the Location header, up to MAX_REDIRECTS. Headers in
 * carried go only to hops whose host matches the first URL's host. forApp builds a client that
 * looks up addresses through DoH, DoT and plain DNS transports, set up from stored settings.
 */
package com.drarano.dnsresolve

import android.content.Context
import com.drarano.DiagLog
import com.drarano.RouteProbe
import com.drarano.db.EndpointDnsSettings
import com.drarano.db.SettingsStore
import java.io.IOException
import java.net.URI

class AppFetch(
    private val client: AppHttpClient,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    suspend fun get(
        url: String,
        identification: String? = null,
        formatPreference: String? = null,
        carried: List<Pair<String, String>> = emptyList(),
        deadlineMs: Int = REQUEST_DEADLINE_MS,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        maxBodyBytes: Long = RESPONSE_BODY_LIMIT_BYTES,
    ): AppHttpClient.Response {
        val start = nowMs()
        // Returns the time left in ms, measured with nowMs, which by default comes from
        // System.nanoTime. Example: a 30000 deadline with 12000 elapsed gives 18000. Past the
        // deadline the result goes negative.
        fun remaining(): Int = (deadlineMs - (nowMs() - start)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        var target = parseHttpsUrl(url)
        val originalHost = target.host
        var redirects = 0
        while (true) {
            val remainingMs = remaining()
            if (remainingMs <= 0) throw DeadlineExceeded(url, deadlineMs, redirects)
            // Only host names are compared, ignoring case and not the port, so a redirect to
            // another port on the same host still receives the carried headers.
            val sameOrigin = target.host.equals(originalHost, ignoreCase = true)
            val headers = ArrayList<Pair<String, String>>(carried.size + 2)
            identification?.let { headers.add("User-Agent" to it) }
            formatPreference?.let { headers.add("Accept" to it) }
            // Carried headers are only sent to the host of the original URL.
            if (sameOrigin) headers.addAll(carried)
            DiagLog.info(EVENT_HOP, "host" to target.host, "step" to redirects, "cross_host" to !sameOrigin)
            // Both timeouts and the name budget are capped by the time left. For example, with
            // 4000 ms left, a 10000 ms read timeout becomes 4000.
            val response = client.fetch(
                target = target,
                headers = headers,
                connectTimeoutMs = minOf(connectTimeoutMs, remainingMs),
                readTimeoutMs = minOf(readTimeoutMs, remainingMs),
                maxBodyBytes = maxBodyBytes,
                nameBudgetMs = remainingMs,
            )
            // A response is returned as is unless its status is a redirect with a non-blank
            // Location, so a 302 with no Location reaches the caller.
            val location = response.status.takeIf { it in REDIRECT_STATUSES }
                ?.let { response.header("Location") }
                ?.takeIf { it.isNotBlank() }
                ?: return response
            // The limit is checked before the count goes up, so with 5 the first five redirects
            // are followed and the sixth redirect response throws.
            if (redirects >= MAX_REDIRECTS) throw TooManyRedirects(url, MAX_REDIRECTS)
            redirects++
            target = resolveRedirect(target, location)
        }
    }

    private fun resolveRedirect(from: HttpTarget, location: String): HttpTarget {
        // The current target is rebuilt as an https URI so that a relative Location resolves
        // against its host, port and path; for example, "../b" from /a/c gives /b. The result is
        // then reparsed, so a redirect to another scheme throws UnsupportedScheme.
        val base = URI("https", null, from.host, from.port, null, null, null).resolve(from.pathAndQuery)
        val resolved = runCatching { base.resolve(location) }.getOrNull()
            ?: throw IOException("нераспознанный адрес переадресации")
        return parseHttpsUrl(resolved.toString())
    }

    companion object {
        const val MAX_REDIRECTS: Int = 5
        const val RESPONSE_BODY_LIMIT_BYTES: Long = 2L * 1024L * 1024L
        const val REQUEST_DEADLINE_MS: Int = 30_000
        private const val EVENT_HOP = "app.fetch_hop"
        private val REDIRECT_STATUSES: Set<Int> = setOf(301, 302, 303, 307, 308)

        fun parseHttpsUrl(url: String): HttpTarget {
            val uri = runCatching { URI(url.trim()) }.getOrNull() ?: throw UnsupportedScheme(url, null)
            val scheme = uri.scheme?.lowercase()
            if (scheme != "https") throw UnsupportedScheme(url, scheme)
            val host = uri.host ?: throw IOException("в адресе нет имени хоста: $url")
            val port = if (uri.port > 0) uri.port else HttpTarget.HTTPS_PORT
            val path = uri.rawPath.orEmpty().ifEmpty { "/" }
            val query = uri.rawQuery?.let { "?$it" } ?: ""
            return HttpTarget(host, port, path + query)
        }

        fun forApp(ctx: Context): AppFetch {
            val settings = EndpointDnsSettings.read(ctx).state
            val chain = ResolverChain(
                mapOf(
                    EndpointDnsSettings.LayerKind.DOH to DohDnsTransport(),
                    EndpointDnsSettings.LayerKind.DOT to DotDnsTransport(),
                    EndpointDnsSettings.LayerKind.PLAIN to PlainDnsTransport(),
                ),
            )
            val addresses = ChainAddressSet(
                chain = chain,
                settings = settings,
                preferIpv6 = SettingsStore.preferIpv6Endpoint(ctx),
                networkHasIpv6Route = { RouteProbe.defaultRouteHasIpv6() },
                binder = DefaultRoute,
            )
            return AppFetch(AppHttpClient(addresses, DefaultRoute))
        }
    }
}

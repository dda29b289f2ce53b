package com.drarano.engine

import com.drarano.DiagLog
import com.drarano.dnsresolve.ConfigDialect
import com.drarano.dnsresolve.DocumentLocator
import com.drarano.dnsresolve.EndpointResolveEvent
import com.drarano.dnsresolve.LocateOutcome
import com.drarano.parsing.HostForm
import java.net.InetAddress

/**
 * Endpoint resolution probe for diagnostics only: resolves an endpoint host on a daemon thread
 * and logs the outcome.
 */
object EndpointProbe {

    /**
     * First endpoint host in the document that is not a user literal. Returns null when the
     * document yields no located endpoint or cannot be parsed.
     */
    fun firstNameIn(document: String, dialect: ConfigDialect): String? {
        // Any exception from locate, or a non-Located outcome, gives null, so a bad document never
        // fails the caller.
        val located =
            runCatching { DocumentLocator.locate(document, dialect) }.getOrNull()
                as? LocateOutcome.Located ?: return null
        return located.endpoints.firstOrNull { !it.isUserLiteral }?.host
    }

    /**
     * Fire-and-forget probe. Null, blank and IP-literal hosts are skipped. Emits one
     * `dns.endpoint_resolve` info line.
     */
    fun fire(engine: String, host: String?) {
        // An IP literal has no name to look up, so no thread is started.
        if (host.isNullOrBlank() || HostForm.isIpLiteral(host)) return
        Thread({
                val t0 = System.currentTimeMillis()
                // A failed lookup is logged as unresolved with 0 addresses instead of throwing on
                // the probe thread.
                val addrs = runCatching { InetAddress.getAllByName(host) }.getOrNull()
                DiagLog.info(
                    "dns.endpoint_resolve",
                    *EndpointResolveEvent.probeFields(
                        engine,
                        host,
                        !addrs.isNullOrEmpty(),
                        addrs?.size ?: 0,
                        System.currentTimeMillis() - t0,
                    ),
                )
            })
            .apply {
                // Daemon, so a slow lookup never keeps the process alive.
                isDaemon = true
                name = "dns-endpoint-probe"
            }
            .start()
    }
}

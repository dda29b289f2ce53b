/*
 * Starts the sing-box engine inside the VPN service. It marks the start, lets the share gate end
 * it early, and fires an endpoint probe. It then initializes libbox, creates and starts a command
 * server, starts the log client, and hands the prepared config to that server. Any exception gives
 * the share gate a second chance to end the start before the generic error handler runs.
 */
package com.drarano.engine

import com.drarano.TunVpnService
import com.drarano.dnsresolve.ConfigDialect
import io.nekohasekai.libbox.Libbox
import java.io.File

internal fun TunVpnService.startSingboxMode(
    config: PreparedConfig,
    expected: PreparedConfig.Fingerprint?,
    entryId: Long,
    wasAlive: Boolean,
    originDocument: String? = null,
    snapshot: LiftSnapshot,
    shareSuppressed: Boolean,
    replay: TunVpnService.LiftReplayArtifact? = null,
) {
        beginEngineStart("singbox", "Singbox — starting…")
        // A true result ends the start here, before probing or any libbox work.
        if (shareGateBeforeStart("singbox", snapshot, shareSuppressed, replay)) return
        // Probe the first server name found in the original document, if there is one.
        EndpointProbe.fire("singbox",
            originDocument?.let {
                EndpointProbe.firstNameIn(it, ConfigDialect.SINGBOX_JSON)
            })
        try {
            initLibbox()

            val handler = makeCommandServerHandler()
            val server = Libbox.newCommandServer(handler, this)
                ?: throw IllegalStateException("failed to create CommandServer")
            // The server is stored before start(), so the service keeps a reference even if
            // start() throws.
            commandServer = server
            server.start()

            // Failures from closeService() are ignored.
            runCatching { server.closeService() }

            // Short pause before starting the log client.
            Thread.sleep(300)

            startLogClient()

            EngineHandoff.toSingbox(server, config, expected,
                File(filesDir, "singbox_config_passed.json"))
            // This runs only when the handoff returns without throwing.
            afterEngineStart(entryId, wasAlive)
        } catch (e: Exception) {
            // If the gate handles the failure, the generic error handler is skipped.
            if (shareGateAfterFailedStart("singbox", snapshot, shareSuppressed, replay)) return
            handleEngineStartError(e, "singbox", "startSingboxMode")
        }
    }

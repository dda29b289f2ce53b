package com.drarano.main

import android.content.Context
import com.drarano.db.EndpointDnsSettings
import com.drarano.db.EndpointDnsSettings.Layer
import com.drarano.db.EndpointDnsSettings.LayerKind
import com.drarano.db.EndpointDnsSettings.ProviderRef
import com.drarano.db.SettingsStore
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.minidns.dnsmessage.DnsMessage
import org.minidns.record.A
import org.minidns.record.Record

/**
 * An https server on this machine under a made-up host name. The app's plain endpoint-DNS layer
 * is pointed at a responder on a loopback address that answers the name with 127.0.0.1, and the
 * JVM's default TLS context trusts the server's throwaway certificate (made with the JDK's keytool).
 */
class LocalHttps(ctx: Context, private val host: String = "cfg.example.test") : AutoCloseable {
    private val dir: File = Files.createTempDirectory("local-https").toFile()
    /**
     * Kept so close can restore the JVM-wide default context that init replaces.
     */
    private val previous: SSLContext = SSLContext.getDefault()
    /**
     * Binding happens at construction, so the constructor fails if this address and port cannot be
     * taken.
     */
    private val dns = DatagramSocket(53, InetAddress.getByName(RESPONDER))
    private val server: HttpsServer

    init {
        val store = File(dir, "k.p12")
        // The key is EC P-256 with the host as both CN and SAN, valid for 2 days; stderr is merged
        // into stdout so a failure message carries all of keytool's output.
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "t",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=$host", "-ext", "SAN=dns:$host",
            "-validity", "2", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS,
        ).redirectErrorStream(true).start()
        // A nonzero exit code fails construction with keytool's output as the message.
        check(keytool.waitFor() == 0) { keytool.inputStream.readBytes().decodeToString() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
        // A fresh store holding only the generated certificate, so the default context set below
        // trusts that certificate and no other.
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("t", keys.getCertificate("t")) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        // Replaces the process-wide default; clients built from SSLContext.getDefault after this
        // accept the server's certificate.
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) })

        // Port 0 takes a free ephemeral port, which url reads back; a backlog of 0 leaves the
        // system default.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.start()
        // The thread is a daemon, so it never keeps the JVM alive; it ends when close shuts the
        // socket.
        thread(isDaemon = true) { answerQueries() }

        // The responder gives addresses only for A queries, so the IPv6 preference is turned off.
        SettingsStore.setPreferIpv6Endpoint(ctx, false)
        val defaults = EndpointDnsSettings.defaultLayers()
        val layers = listOf(
            defaults.first { it.kind == LayerKind.DOH }.copy(enabled = false),
            defaults.first { it.kind == LayerKind.DOT }.copy(enabled = false),
            Layer(LayerKind.PLAIN, true, listOf(ProviderRef(EndpointDnsSettings.CUSTOM_PROVIDER_ID, RESPONDER))),
        )
        // save returns a list that must be empty, else check throws and construction fails.
        check(EndpointDnsSettings.save(ctx, EndpointDnsSettings.State(layers = layers)).isEmpty())
    }

    fun serve(path: String, body: String) {
        // Each request to path gets status 200 and body. The length is the UTF-8 byte count, not
        // the char count. HttpServer rejects a second context on the same path with
        // IllegalArgumentException.
        server.createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun url(path: String) = "https://$host:${server.address.port}$path"

    /**
     * The server stops with no delay. Closing the socket makes the blocked receive fail, so the
     * responder thread returns. Then the default SSL context is restored and the key files are
     * deleted.
     */
    override fun close() {
        server.stop(0)
        dns.close()
        SSLContext.setDefault(previous)
        dir.deleteRecursively()
    }

    /** A records point the name at 127.0.0.1; other types get an empty answer. */
    private fun answerQueries() {
        val buf = ByteArray(1500)
        while (!dns.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            // A failed receive, as after close, ends the thread.
            runCatching { dns.receive(packet) }.getOrNull() ?: return
            // Only the received length is parsed, so leftovers from earlier, longer packets in the
            // reused 1500-byte buffer are ignored.
            val query = DnsMessage(buf.copyOf(packet.length))
            val builder = query.getResponseBuilder(DnsMessage.RESPONSE_CODE.NO_ERROR)
            if (query.question.type == Record.TYPE.A) {
                builder.addAnswer(Record(query.question.name, Record.TYPE.A, Record.CLASS.IN, 60, A("127.0.0.1"), false))
            }
            val answer = builder.build().toArray()
            // Send errors are ignored, so one failed reply doesn't stop the loop.
            runCatching { dns.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    private companion object {
        /**
         * Store and key password for the throwaway PKCS12 file.
         */
        const val PASS = "changeit"
        const val RESPONDER = "127.0.0.3"
    }
}

/*
 * Tests of subscription refresh against an in-process HTTPS server on the loopback address, which
 * serves a base64 list of share links and a Subscription-Userinfo header carrying an expiry. The
 * volatile fields status, links and expire are set on the test thread through serve() and read by
 * the server's handler thread on every request. The client is an AppFetch over AppHttpClient that
 * resolves every host to 127.0.0.1. It trusts the self-signed key store that keytool generates
 * once per JVM, and the server presents that same key store. The tests check how children are
 * matched, kept and deleted across refreshes, what a 404 returns, and that the worker refuses a
 * plain http URL.
 */
package com.drarano.subs

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.drarano.SubscriptionProblems
import com.drarano.SubscriptionRefreshWorker
import com.drarano.SubscriptionRefresher
import com.drarano.SubscriptionSchemeGate
import com.drarano.db.AppDatabase
import com.drarano.db.AppDatabase.Companion.withStorageRules
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.dnsresolve.AppFetch
import com.drarano.dnsresolve.AppHttpClient
import com.drarano.dnsresolve.DefaultRoute
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Subscriptions fetched over https from 127.0.0.1 with a test certificate the client trusts. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRefreshTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * In-memory Room database with the app's storage rules applied, closed in stop(); the worker
     * test uses the app's AppDatabase instead.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).withStorageRules().build()

    /**
     * Volatile because the handler reads these on the server's thread while the tests change them
     * between requests.
     */
    @Volatile private var status = 200
    @Volatile private var links = emptyList<String>()
    @Volatile private var expire = 0L

    /**
     * Port 0 lets the system pick a free port; the tests read it back from server.address.port
     * when they build the subscription URL.
     */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls(keyManagers = true))
        // The handler joins the links with newlines and base64-encodes the whole list as the body.
        createContext("/sub") { ex ->
            val body = Base64.getEncoder().encode(links.joinToString("\n").toByteArray())
            // The header is added before the status branch, so expire is sent with error responses
            // too.
            ex.responseHeaders.add("Subscription-Userinfo", "upload=0; download=0; total=0; expire=$expire")
            if (status == 200) {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            } else {
                // A length of -1 means no response body; close() then ends the exchange.
                ex.sendResponseHeaders(status, -1)
                ex.close()
            }
        }
        start()
    }

    /**
     * The client's socket factory comes from tls(keyManagers = false), so it trusts the test key
     * store, the counterpart of the server's key managers.
     */
    private val fetch = AppFetch(
        AppHttpClient(
            addresses = object : AppHttpClient.AddressSet {
                override suspend fun addressesOf(host: String, budgetMs: Int?) = listOf("127.0.0.1")
            },
            binder = DefaultRoute,
            socketFactory = tls(keyManagers = false).socketFactory,
        ),
    )

    @After
    fun stop() {
        server.stop(0)
        db.close()
    }

    @Test
    fun changedLinkListRefreshesTheGroupAndRecordsTheExpiry() = runBlocking {
        val group = subscription()
        // First refresh loads A, B and C as children with expiry 1_900_000_000.
        serve(1_900_000_000L, A, B, C)
        assertTrue(SubscriptionRefresher.refresh(ctx, db, group, fetch).success)
        val before = db.configDao().getChildren(group.id).associateBy { it.name }

        // Second list: A renamed to A2 through its fragment, B dropped, C kept and D new; the
        // expected order A2, C, D with sortIndex 0, 1, 2 follows the served order.
        serve(1_950_000_000L, A.replace("#A", "#A2"), C, D)
        // The group is read again so the second refresh gets the row as the first refresh left it.
        val result = SubscriptionRefresher.refresh(ctx, db, db.configDao().getById(group.id)!!, fetch)

        val after = db.configDao().getChildren(group.id).sortedBy { it.sortIndex }
        assertEquals(listOf("A2" to 0, "C" to 1, "D" to 2), after.map { it.name to it.sortIndex })
        // A2 keeps A's row id, so a changed name alone does not make a new child, and B's id is
        // the one reported as deleted.
        assertEquals(before.getValue("A").id, after[0].id)
        assertEquals(listOf(before.getValue("B").id), result.deletedChildIds)
        // The expiry from the second response's header replaces the first one.
        assertEquals(1_950_000_000L, db.configDao().getById(group.id)!!.expiresAt)
    }

    @Test
    fun notFoundKeepsTheRowsAndRecordsNoProblem() = runBlocking {
        val group = subscription()
        serve(1_900_000_000L, A)
        SubscriptionRefresher.refresh(ctx, db, group, fetch)
        // From here on the handler answers 404 with no body.
        status = 404

        val result = SubscriptionRefresher.refresh(ctx, db, db.configDao().getById(group.id)!!, fetch)

        // The 404 counts as an empty response with its message, yet child A is kept and the group
        // is not recorded in SubscriptionProblems.
        assertTrue(result.emptyResponse)
        assertEquals("Подписка не вернула серверов", result.errorMessage)
        assertEquals(listOf("A"), db.configDao().getChildren(group.id).map { it.name })
        assertFalse(group.id in SubscriptionProblems.all(ctx))
    }

    @Test
    fun startEnqueuesTheWorkerWhichRefusesAnHttpSubscription() {
        // The unique work subscription-refresh is already enqueued before the test does anything,
        // so app start is what schedules it.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("subscription-refresh").get().size)
        val appDb = AppDatabase.get(ctx)
        // Clearing and inserting run on Dispatchers.IO, off the test's main thread; insert returns
        // the new row id used below.
        val id = runBlocking(Dispatchers.IO) {
            appDb.clearAllTables()
            appDb.configDao().insert(
                ConfigEntry(name = "plain", type = ConfigType.SUBSCRIPTION, engine = Engine.AUTO,
                    rawContent = "http://localhost:${server.address.port}/sub"),
            )
        }

        // The worker is run directly through doWork rather than through WorkManager, so it has
        // finished before the assertion.
        runBlocking { TestListenableWorkerBuilder.from(ctx, SubscriptionRefreshWorker::class.java).build().doWork() }

        // The problem recorded for the http entry must start with the gate's MESSAGE_PREFIX.
        assertTrue(SubscriptionProblems.all(ctx).getValue(id).startsWith(SubscriptionSchemeGate.MESSAGE_PREFIX))
    }

    private suspend fun subscription(): ConfigEntry {
        val entry = ConfigEntry(name = "sub", type = ConfigType.SUBSCRIPTION, engine = Engine.AUTO,
            rawContent = "https://localhost:${server.address.port}/sub")
        // insert returns the generated id, which is copied into the entry so later calls pass a
        // row whose id matches the database.
        return entry.copy(id = db.configDao().insert(entry))
    }

    private fun serve(expiresAt: Long, vararg lines: String) {
        expire = expiresAt
        links = lines.toList()
    }

    private companion object {
        const val A = "vless://11111111-1111-1111-1111-111111111111@a.example:443?security=tls#A"
        const val B = "trojan://secret-b@b.example:443#B"
        const val C = "trojan://secret-c@c.example:443#C"
        const val D = "vless://22222222-2222-2222-2222-222222222222@d.example:8443#D"
        const val PASS = "test-pass"

        /** A self-signed certificate for localhost, made with the JDK's keytool. */
        val keyStore: KeyStore by lazy {
            // The temp file is deleted at once so keytool creates the key store at that path
            // itself instead of finding an empty file there.
            val file = File.createTempFile("subs-tls", ".p12").apply { delete() }
            // An EC key on secp256r1 for CN=localhost with a DNS subject alternative name of
            // localhost, matching the host in the subscription URLs, valid for two days.
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS, "-alias", "subs",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-validity", "2",
            ).redirectErrorStream(true).start()
            // A non-zero exit fails with keytool's merged output as the message.
            check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
            // Loaded into memory and the temp file deleted; lazy in the companion makes keytool
            // run once for all test instances in the JVM.
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
                .also { file.delete() }
        }

        /**
         * With key managers the context presents the key store's certificate, as the server does;
         * without them it trusts that certificate, as the client does. Passing null for the other
         * managers and the random source leaves JSSE's defaults in place.
         */
        fun tls(keyManagers: Boolean): SSLContext = SSLContext.getInstance("TLS").apply {
            if (keyManagers) {
                val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                kmf.init(keyStore, PASS.toCharArray())
                init(kmf.keyManagers, null, null)
            } else {
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                tmf.init(keyStore)
                init(null, tmf.trustManagers, null)
            }
        }
    }
}

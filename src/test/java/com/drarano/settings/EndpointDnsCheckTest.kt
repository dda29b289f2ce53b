package com.drarano.settings

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.drarano.EndpointDnsSettingsActivity
import com.drarano.R
import com.drarano.db.EndpointDnsSettings
import com.drarano.db.EndpointDnsSettings.Layer
import com.drarano.db.EndpointDnsSettings.LayerKind
import com.drarano.db.EndpointDnsSettings.ProviderRef
import com.drarano.db.SettingsStore
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.minidns.dnsmessage.DnsMessage
import org.minidns.record.A
import org.minidns.record.Record
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/**
 * The resolve check of the endpoint-DNS screen, with the plain layer's own resolver set to a
 * responder on this machine (port 53 of a loopback address) and every public provider off.
 */
@RunWith(RobolectricTestRunner::class)
class EndpointDnsCheckTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun checkResolvesThroughLocalResponderAndShowsTrace() {
        // The socket is bound before the check starts, so the query cannot arrive before it
        // exists. use closes it even if an assertion fails.
        DatagramSocket(53, InetAddress.getByName(RESPONDER)).use { socket ->
            thread(isDaemon = true) { answerOnce(socket) }
            val screen = checkWithResolver(RESPONDER)
            val status = screen.findViewById<TextView>(R.id.tv_check_status).text.toString()
            assertTrue(status, status.startsWith("Адрес получен"))
            val rows = traceRows(screen)
            // substringBeforeLast drops the part after the last " · ", so the assertion does not
            // depend on it.
            assertEquals("plain · custom · IPv4 · ответ", rows[0].substringBeforeLast(" · "))
            assertEquals("★ победитель", rows[1])
        }
    }

    @Test
    fun checkShowsErrorForUnreachableResolver() {
        // No socket is opened here, so the query to this address gets no answer.
        val screen = checkWithResolver(SILENT)
        val status = screen.findViewById<TextView>(R.id.tv_check_status).text.toString()
        assertTrue(status, status.startsWith("Цепочка исчерпана"))
        assertTrue(traceRows(screen).first().contains("сетевой сбой"))
    }

    private fun checkWithResolver(literal: String): EndpointDnsSettingsActivity {
        // The expected trace row says IPv4, so IPv6 preference is turned off first.
        SettingsStore.setPreferIpv6Endpoint(ctx, false)
        val defaults = EndpointDnsSettings.defaultLayers()
        val layers = listOf(
            defaults.first { it.kind == LayerKind.DOH }.copy(enabled = false),
            defaults.first { it.kind == LayerKind.DOT }.copy(enabled = false),
            Layer(LayerKind.PLAIN, true, listOf(ProviderRef(EndpointDnsSettings.CUSTOM_PROVIDER_ID, literal))),
        )
        // save returns a list of issues; an empty list means these layers were accepted as they
        // are.
        assertEquals(emptyList<EndpointDnsSettings.Issue>(), EndpointDnsSettings.save(ctx, EndpointDnsSettings.State(layers = layers)))

        val screen = SettingsScreensTest.openFromSettings(R.id.row_endpoint_dns, EndpointDnsSettingsActivity::class.java)
        screen.findViewById<EditText>(R.id.et_check_host).setText("vpn.example.test")
        screen.findViewById<View>(R.id.btn_check_resolve).performClick()
        val status = screen.findViewById<TextView>(R.id.tv_check_status)
        // The loop sleeps in real time, because the lookup runs on another thread, and idles the
        // main looper so the result can reach the view. After 15 seconds it returns anyway, and a
        // status still showing the in-progress text then fails the caller's assertions.
        val deadline = System.currentTimeMillis() + 15_000
        while (status.text.toString() == "Проверяем…" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return screen
    }

    private fun traceRows(screen: EndpointDnsSettingsActivity): List<String> {
        val container = screen.findViewById<LinearLayout>(R.id.container_check_trace)
        // Every child of the trace container is expected to be a TextView; any other view would
        // make the cast throw.
        return (0 until container.childCount).map { (container.getChildAt(it) as TextView).text.toString() }
    }

    /** Answers one query with an A record. */
    private fun answerOnce(socket: DatagramSocket) {
        // The buffer holds up to 1500 bytes. Only the received bytes, counted by packet.length,
        // are parsed.
        val buf = ByteArray(1500)
        val packet = DatagramPacket(buf, buf.size)
        socket.receive(packet)
        val query = DnsMessage(buf.copyOf(packet.length))
        // The reply mirrors the question's name, with a 60-second TTL and a fixed IPv4 address. It
        // goes back to the sender's own address and port.
        val answer = query.getResponseBuilder(DnsMessage.RESPONSE_CODE.NO_ERROR)
            .addAnswer(Record(query.question.name, Record.TYPE.A, Record.CLASS.IN, 60, A("192.0.2.77"), false))
            .build()
            .toArray()
        socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
    }

    private companion object {
        /**
         * The responder's address, also passed to the plain layer as its resolver.
         */
        const val RESPONDER = "127.0.0.1"
        /** A loopback address nothing listens on. */
        const val SILENT = "127.0.0.2"
    }
}

package com.drarano.parsing

import com.drarano.MihomoConfig
import com.drarano.dto.EConfigType
import com.drarano.dto.ProfileItem
import com.drarano.engine.MaskingCarrierProducer
import com.drarano.engine.MihomoUriConverter
import com.drarano.engine.WgImplObservation
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.Deflater
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkParseTest {

    /**
     * Standard base64 alphabet, with padding.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun b64url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun ttLink(): String {
        val out = ByteArrayOutputStream()
        fun tlv(tag: Int, value: String) {
            val v = value.toByteArray()
            // One byte each for tag and length; write(Int) keeps only the low 8 bits, so each
            // value must stay under 256 bytes.
            out.write(tag); out.write(v.size); out.write(v)
        }
        tlv(0x01, "tt.example"); tlv(0x02, "198.51.100.7:443"); tlv(0x05, "user"); tlv(0x06, "secret")
        tlv(0x03, "front.example"); tlv(0x0c, "TT node")
        return "tt://?" + b64url(out.toByteArray())
    }

    /**
     * jc and i1 must show up under amnezia-wg-option in the converted YAML, and the Endpoint line
     * supplies the server and the 51820 port.
     */
    private val awgConf = """
        [Interface]
        PrivateKey = cHJpdmF0ZQ==
        Address = 10.8.0.2/32, fd00::2/128
        MTU = 1280
        Jc = 4
        Jmin = 40
        Jmax = 70
        H1 = 1
        I1 = <b 0x01>
        [Peer]
        PublicKey = cHVibGlj
        AllowedIPs = 0.0.0.0/0
        Endpoint = awg.example:51820
    """.trimIndent()

    private fun amneziaLink(config: String): String {
        // The AWG text is nested as a JSON string inside last_config, so it is escaped twice in
        // the final document.
        val lastConfig = JSONObject().put("config", config).toString()
        val doc = JSONObject()
            .put("defaultContainer", "amnezia-awg")
            .put("description", "My AWG")
            .put("containers", JSONArray().put(JSONObject()
                .put("container", "amnezia-awg")
                .put("awg", JSONObject().put("last_config", lastConfig))))
            .toString().toByteArray()
        // finish is called before deflate, so a single call compresses the whole input.
        val deflater = Deflater().apply { setInput(doc); finish() }
        // A single deflate call into 4096 bytes, so the compressed document must fit there; copyOf
        // trims the buffer to the bytes written.
        val zipped = ByteArray(4096).let { buf -> buf.copyOf(deflater.deflate(buf)) }
        // The uncompressed length as 4 big-endian bytes; a 300-byte document gives 0, 0, 1, 44.
        val len = byteArrayOf((doc.size ushr 24).toByte(), (doc.size ushr 16).toByte(), (doc.size ushr 8).toByte(), doc.size.toByte())
        return "vpn://" + b64url(len + zipped)
    }

    /**
     * Server and port are compared as strings; check runs the extra assertions on the parsed item.
     */
    private data class Case(val link: String, val type: EConfigType, val server: String, val port: String, val check: (ProfileItem) -> Unit)

    @Test
    fun eachSchemeParsesIntoItsFields() {
        /**
         * The assertion below maps id to password, ps to remarks, scy to method, path to
         * serviceName, type to mode and host to authority.
         */
        val vmessJson = """{"ps":"VM","add":"vm.example","port":"8443","id":"vm-id","scy":"aes-128-gcm","net":"grpc",""" +
            """"type":"multi","host":"auth.example","path":"svc","tls":"tls","sni":"vm-sni","fp":"firefox"}"""
        val cases = listOf(
            Case("vless://vl-id@vl.example:443?type=ws&security=reality&sni=vl-sni&fp=chrome&pbk=PBK&sid=ab&spx=%2F" +
                "&path=%2Fws&host=h.example&flow=xtls-rprx-vision&fm=%7B%22tcp%22%3A%5B%5D%7D#Vless%20Node",
                EConfigType.VLESS, "vl.example", "443") {
                // Query values come back percent-decoded: spx %2F becomes "/", fm becomes the JSON
                // {"tcp":[]}, and the fragment's %20 becomes a space.
                assertEquals(listOf("vl-id", "Vless Node", "vl-sni", "chrome", "PBK", "ab", "/", "ws", "/ws", "h.example", """{"tcp":[]}"""),
                    listOf(it.password, it.remarks, it.sni, it.fingerPrint, it.publicKey, it.shortId, it.spiderX, it.network, it.path, it.host, it.rawFinalmask))
            },
            Case("vmess://" + b64(vmessJson), EConfigType.VMESS, "vm.example", "8443") {
                assertEquals(listOf("vm-id", "VM", "aes-128-gcm", "svc", "multi", "auth.example", "vm-sni", "firefox"),
                    listOf(it.password, it.remarks, it.method, it.serviceName, it.mode, it.authority, it.sni, it.fingerPrint))
            },
            Case("ss://" + b64("aes-256-gcm:ss-pass") + "@ss.example:8388#SS", EConfigType.SHADOWSOCKS, "ss.example", "8388") {
                // The base64 userinfo holds "method:password" and is split at the colon.
                assertEquals(listOf("aes-256-gcm", "ss-pass", "SS"), listOf(it.method, it.password, it.remarks))
            },
            Case("trojan://tj-pass@tj.example:443?sni=tj-sni&fp=chrome#TJ", EConfigType.TROJAN, "tj.example", "443") {
                assertEquals(listOf("tj-pass", "tj-sni", "chrome", "TJ"), listOf(it.password, it.sni, it.fingerPrint, it.remarks))
            },
            Case("hysteria2://hy-pass@hy.example:8443?sni=hy-sni&obfs-password=ob#HY", EConfigType.HYSTERIA2, "hy.example", "8443") {
                assertEquals(listOf("hy-pass", "hy-sni", "ob", "HY"), listOf(it.password, it.sni, it.obfsPassword, it.remarks))
            },
            Case("hy2://hy-pass@hy.example:8443?sni=hy-sni#HY", EConfigType.HYSTERIA2, "hy.example", "8443") {
                // The hy2 scheme parses the same as hysteria2.
                assertEquals(listOf("hy-pass", "hy-sni"), listOf(it.password, it.sni))
            },
            Case("wireguard://c2VjcmV0@wg.example:51820?publickey=PUB&address=10.0.0.2%2F32&mtu=1280#WG", EConfigType.WIREGUARD, "wg.example", "51820") {
                // The secret key stays in its base64 form, the address is decoded, and the MTU
                // comes back as an Int.
                assertEquals(listOf("c2VjcmV0", "PUB", "10.0.0.2/32", 1280), listOf(it.secretKey, it.publicKey, it.localAddress, it.mtu))
            },
            Case("wg://c2VjcmV0@wg.example:51820?publickey=PUB#WG", EConfigType.WIREGUARD, "wg.example", "51820") {
                // The wg scheme parses as wireguard.
                assertEquals("PUB", it.publicKey)
            },
            Case(ttLink(), EConfigType.TRUSTTUNNEL, "198.51.100.7", "443") {
                assertEquals(listOf("user", "secret", "front.example", "tt.example", "TT node"),
                    listOf(it.username, it.password, it.sni, it.nameCertVerify, it.remarks))
            },
            Case("""{"remarks":"X","inbounds":[{"port":1080}],"outbounds":[{"protocol":"freedom","tag":"direct"},""" +
                """{"protocol":"vless","settings":{"vnext":[{"address":"xr.example","port":443,"users":[{"id":"xr-id"}]}]},""" +
                """"streamSettings":{"network":"tcp","security":"tls","tlsSettings":{"serverName":"xr-sni"}}}]}""",
                EConfigType.VLESS, "xr.example", "443") {
                // A full xray JSON yields its vless outbound, not the freedom one, and is flagged
                // as native xray JSON.
                assertEquals(listOf("xr-id", "xr-sni", true), listOf(it.password, it.sni, it.nativeXrayJson))
                // The stored raw URI keeps none of the full config's inbounds.
                assertTrue(!it.rawUri.contains("inbounds"))
            },
            Case("""{"type":"trojan","tag":"sb","server":"sb.example","server_port":443,"password":"sb-pass",""" +
                """"tls":{"enabled":true,"server_name":"sb-sni"},"transport":{"type":"ws","path":"/p"}}""",
                EConfigType.TROJAN, "sb.example", "443") {
                // A single sing-box outbound object is read directly and flagged as native
                // sing-box JSON.
                assertEquals(listOf("sb-pass", "sb-sni", "ws", "/p", true), listOf(it.password, it.sni, it.network, it.path, it.nativeSingboxJson))
            },
            Case("__mihomo__\nname: \"mh\"\ntype: vless\nserver: mh.example\nport: 443\nuuid: mh-id\ntls: true\nservername: mh-sni",
                EConfigType.VLESS, "mh.example", "443") {
                // The "__mihomo__" first line marks the rest as YAML; tls: true maps to security
                // "tls".
                assertEquals(listOf("mh", "mh-id", "tls", "mh-sni", true), listOf(it.remarks, it.password, it.security, it.sni, it.nativeMihomoYaml))
            },
        )
        for (c in cases) {
            // A null parse fails the test with the link in the message.
            val p = XrayLinkParser.parse(c.link) ?: throw AssertionError("not parsed: ${c.link}")
            // The link is the assertion message, so a failure names its case.
            assertEquals(c.link, listOf(c.type, c.server, c.port), listOf(p.configType, p.server, p.serverPort))
            c.check(p)
        }
    }

    @Test
    fun brokenLinksAreRefused() {
        // Bad percent escapes, a non-base64 tt payload, vmess without JSON, the socks scheme and
        // the empty string all give null.
        for (link in listOf("vless://%%%@", "tt://?!!!", "vmess://not-json", "socks://u@h:1", "")) {
            assertNull(link, XrayLinkParser.parse(link))
        }
        // only links carry a display name after '#'
        assertEquals("ss://abc@h:1", XrayLinkParser.canonicalize("ss://abc@h:1#name"))
        // A '#' inside JSON is data, so canonicalize leaves the text as it is.
        assertEquals("{\"a\":\"#\"}", XrayLinkParser.canonicalize("{\"a\":\"#\"}"))
    }

    @Test
    fun amneziaLinkUnwrapsToAnAwgConfThatConvertsToAMihomoWireguardProxy() {
        // The cast throws ClassCastException if the unwrap gives any other outcome.
        val outcome = AmneziaLinkUnwrap.unwrap(amneziaLink(awgConf)) as AmneziaUnwrapOutcome.Accept
        assertEquals("My AWG", outcome.description)
        assertTrue(AwgToMihomoConverter.isWgConf(outcome.config))
        // The I1 line in awgConf is what makes hasIPackets true.
        assertTrue(AwgToMihomoConverter.hasIPackets(outcome.config))

        // With no name argument the proxy is named "shimmer-peer", as the expected lines below
        // show.
        val yaml = AwgToMihomoConverter.convert(outcome.config)
        // Lines are compared whole, so their indentation counts.
        for (line in listOf("  - name: \"shimmer-peer\"", "    type: wireguard", "    server: awg.example", "    ip: 10.8.0.2",
                "    private-key: \"cHJpdmF0ZQ==\"", "    amnezia-wg-option:", "      jc: 4", "      i1: \"<b 0x01>\"")) {
            assertTrue(line, yaml.lines().contains(line))
        }
        // The port is read back from the converted YAML and must match the Endpoint line.
        assertEquals(51820, MihomoConfig.extractWgPort(yaml))
        assertEquals(listOf("shimmer-peer"), MaskingCarrierProducer.enumerateWgOutbounds(yaml))
        // A config without HeaderProtectionKey is expected to declare the legacy implementation.
        assertEquals(mapOf("shimmer-peer" to WgImplObservation.IMPL_LEGACY), WgImplObservation.declaredIn(yaml).expected)

        // Swapping MTU for a HeaderProtectionKey line makes the declared implementation V3, keyed
        // by the given name "p".
        val v3 = awgConf.replace("MTU = 1280", "HeaderProtectionKey = k")
        assertEquals(WgImplObservation.IMPL_V3, WgImplObservation.declaredIn(AwgToMihomoConverter.convert(v3, "p")).expected["p"])
        // Without an Endpoint line, convert must throw.
        assertTrue(runCatching { AwgToMihomoConverter.convert(awgConf.replace("Endpoint = awg.example:51820", "")) }.isFailure)
    }

    @Test
    fun convertedShareLinksReadBackFromTheWrappedMihomoDocument() {
        val links = listOf(
            "vless://vl-id@vl.example:443?type=grpc&serviceName=svc&security=reality&sni=vl-sni&pbk=PBK&sid=ab#V",
            "trojan://tj-pass@tj.example:443?sni=tj-sni#T",
            "ss://" + b64("aes-256-gcm:ss-pass") + "@ss.example:8388#S",
            "hy2://hy-pass@hy.example:8443?sni=hy-sni#H",
            ttLink(),
        )
        for (link in links) {
            val item = XrayLinkParser.parse(link)!!
            // Each item becomes a mihomo proxy block named "conn-1"; null fails the test with the
            // link.
            val block = MihomoUriConverter.toMihomoProxy(item, "conn-1") ?: throw AssertionError("no proxy for $link")
            // The block is wrapped into a full mihomo document behind the "__mihomo__" header and
            // parsed back.
            val read = XrayLinkParser.parseAsMihomo(MihomoConfig.wrapProxyBlock("__mihomo__\n$block"))
            // A proxy may come back parsed, or as a kept raw signal that is parsed again; single
            // requires exactly one across both.
            val back = (read.parsedReal + read.keepSignals.mapNotNull { XrayLinkParser.parse(it.raw) }).single()
            // The name comes back as "conn-1" instead of the link's fragment, with type, server
            // and port unchanged.
            assertEquals(link, listOf("conn-1", item.configType, item.server, item.serverPort),
                listOf(back.remarks, back.configType, back.server, back.serverPort))
            // Reality links must also keep their security, public key and short id.
            if (item.security == "reality") assertEquals(listOf("reality", "PBK", "ab"), listOf(back.security, back.publicKey, back.shortId))
        }
        // A vless link with the xhttp transport gets no mihomo proxy.
        assertNull(MihomoUriConverter.toMihomoProxy(XrayLinkParser.parse("vless://id@h.example:443?type=xhttp")!!, "x"))
    }
}

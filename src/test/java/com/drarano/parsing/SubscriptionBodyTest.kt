/*
 * Checks that each subscription-body format parser returns the real entries it finds, in order,
 * plus a keep signal for each part it cannot use. Each case pairs a parse result with the servers
 * it should yield and the kinds of its keep signals. The parsers used are parseAsGeneric for link
 * lists, parseAsXray, parseAsSingbox and parseAsMihomo. Two results are kept in variables so that
 * single fields of their entries can be checked after the shared loop.
 */
package com.drarano.parsing

import com.drarano.parsing.XrayLinkParser.KeepKind
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionBodyTest {

    /**
     * Builds one Xray VLESS outbound as JSON on port 443, with the user id derived from the tag,
     * so several outbounds differ only in address and tag.
     */
    private fun xrayVless(address: String, tag: String) =
        """{"protocol":"vless","tag":"$tag","settings":{"vnext":[{"address":"$address","port":443,"users":[{"id":"id-$tag"}]}]}}"""

    @Test
    fun eachBodyFormatYieldsItsRealEntriesAndKeepSignals() {
        // Four lines: two links, a comment and a non-link; the case built from it expects one
        // REJECTED signal, so the comment line adds no signal.
        val lines = "vless://id@a.example:443#A\n# comment\ntrojan://pw@b.example:443#B\nnot-a-link\n"
        // items at column zero, one with a nested block
        val columnZero = XrayLinkParser.parseAsMihomo("proxies:\n" +
            "- name: i\n  type: vless\n  server: i.example\n  port: 443\n  uuid: u\n  tls: true\n  reality-opts:\n    public-key: K\n" +
            "- name: j\n  type: trojan\n  server: j.example\n  port: 443\n  password: pw\nrules:\n- MATCH,DIRECT\n")
        // a WireGuard link, URL-safe base64 user info and an IPv6 host
        val ssUserInfo = Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:a?>".toByteArray())
        // The WireGuard user info keeps its "==" padding. The IPv6 host is expected back without
        // brackets even though the path also holds brackets.
        val links = XrayLinkParser.parseAsGeneric("wireguard://cHJpdmF0ZQ==@w.example:51820?publickey=cHVibGlj&address=10.0.0.2/32#W\n" +
            "ss://$ssUserInfo@s.example:8388#S\nvless://id@[2001:db8::1]:443?type=ws&path=/[x]#V\n")
        // Each Triple is the parse result, the expected servers in order, and the expected
        // keep-signal kinds; an empty list means no signal at all.
        val cases = listOf(
            // base64 link list
            Triple(XrayLinkParser.parseAsGeneric(Base64.getEncoder().encodeToString(lines.toByteArray())),
                listOf("a.example", "b.example"), listOf(KeepKind.REJECTED)),
            // one Xray config with several outbounds; a 0.0.0.0 slot is a placeholder
            Triple(XrayLinkParser.parseAsXray("""{"outbounds":[${xrayVless("c.example", "n1")},""" +
                """{"protocol":"freedom","tag":"direct"},${xrayVless("0.0.0.0", "n2")}]}"""),
                listOf("c.example"), listOf(KeepKind.PLACEHOLDER)),
            // an array of Xray configs
            Triple(XrayLinkParser.parseAsXray("""[{"outbounds":[${xrayVless("d.example", "n3")}]}, 5]"""),
                listOf("d.example"), listOf(KeepKind.REJECTED)),
            // sing-box outbounds
            Triple(XrayLinkParser.parseAsSingbox("""{"outbounds":[{"type":"selector","tag":"s"},""" +
                """{"type":"vless","tag":"e","server":"e.example","server_port":443,"uuid":"u"},""" +
                """{"type":"tuic","tag":"f","server":"f.example","server_port":443}]}"""),
                listOf("e.example"), listOf(KeepKind.REJECTED)),
            // mihomo proxies
            Triple(XrayLinkParser.parseAsMihomo("mixed-port: 7890\nproxies:\n" +
                "  - name: \"g\"\n    type: ss\n    server: g.example\n    port: 8388\n    cipher: aes-256-gcm\n    password: pw\n" +
                "  - name: h\n    type: snell\n    server: h.example\n    port: 1\nrules:\n  - MATCH,DIRECT\n"),
                listOf("g.example"), listOf(KeepKind.REJECTED)),
            Triple(columnZero, listOf("i.example", "j.example"), emptyList()),
            Triple(links, listOf("w.example", "s.example", "2001:db8::1"), emptyList()),
        )
        // Comparing whole lists checks order and count, so an extra entry or signal fails the
        // case.
        for ((parse, servers, kinds) in cases) {
            assertEquals(servers, parse.parsedReal.map { it.server })
            assertEquals(kinds, parse.keepSignals.map { it.kind })
        }
        // Only the nested reality-opts block can supply this value, so it checks that the
        // column-zero item keeps its indented children.
        assertEquals("reality", columnZero.parsedReal.first().security)
        // The user info encodes "aes-256-gcm:a?>"; its last three bytes map to the sixty-second
        // base64 symbol, "-" in the URL-safe alphabet but "+" in the standard one. The password
        // can only come back as "a?>" if the parser takes URL-safe input.
        assertEquals("a?>", links.parsedReal[1].password)
    }
}

/*
 * Unit checks for which strings HostForm accepts as IP literals, how it normalizes host names, and
 * how SiteRule.decode maps an encoded rule to a rule kind by its prefix or its shape.
 */
package com.drarano.parsing

import com.drarano.SiteRule
import org.junit.Assert.assertEquals
import org.junit.Test

class HostFormSiteRuleTest {

    @Test
    fun ipLiteralsAreRecognisedAndNamesNormalised() {
        // Spaces and brackets are stripped, IPv6 is lowercased and the zone after '%' is dropped.
        // A leading-zero octet, an octet over 255, too few IPv4 parts, nine IPv6 groups, a name
        // and the empty string all give null.
        val literals = mapOf(
            "192.0.2.1" to "192.0.2.1", " [2001:DB8::1] " to "2001:db8::1", "::ffff:192.0.2.1" to "::ffff:192.0.2.1",
            "fe80::1%wlan0" to "fe80::1", "01.2.3.4" to null, "256.1.1.1" to null, "1.2.3" to null,
            "1:2:3:4:5:6:7:8:9" to null, "example.com" to null, "" to null,
        )
        for ((host, expected) in literals) assertEquals(host, expected, HostForm.literalAddressOrNull(host))
        // Case folding, IDNA conversion and removal of the trailing dot all happen in one call.
        assertEquals("xn--d1acufc.xn--p1ai", HostForm.normalize("Домен.РФ."))
    }

    @Test
    fun siteRulesDecodeByPrefixOrShape() {
        // Without a prefix the rule decodes by shape: a name becomes Suffix, and an address or
        // CIDR becomes Cidr. Prefixed names and keywords are lowercased and "*." is dropped, while
        // a regex stays as written. A /33 prefix, an unparsable regex and a blank string give
        // null.
        val cases = mapOf(
            "example.com" to SiteRule.Suffix("example.com"),
            "suffix:*.Example.com" to SiteRule.Suffix("example.com"),
            "full:www.example.com" to SiteRule.Full("www.example.com"),
            "keyword:Video" to SiteRule.Keyword("video"),
            "regex:^ad[0-9]+\\." to SiteRule.Regex("^ad[0-9]+\\."),
            "10.0.0.0/8" to SiteRule.Cidr("10.0.0.0/8"),
            "2001:db8::1" to SiteRule.Cidr("2001:db8::1"),
            "cidr:10.0.0.0/33" to null,
            "regex:(" to null,
            "  " to null,
        )
        for ((encoded, rule) in cases) assertEquals(encoded, rule, SiteRule.decode(encoded))
    }
}

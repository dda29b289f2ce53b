/*
 * Exposes parser.parseAsXray as a (String) -> SubscriptionParse function, forwarding each url
 * unchanged.
 */
package com.drarano.parsing

private class ParseAsXrayFunction(
    private val parser: XrayLinkParser,
) : (String) -> XrayLinkParser.SubscriptionParse {
    override fun invoke(url: String): XrayLinkParser.SubscriptionParse = parser.parseAsXray(url)
}

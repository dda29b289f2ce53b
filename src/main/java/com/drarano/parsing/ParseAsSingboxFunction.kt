/*
 * Exposes parser.parseAsSingbox as a (String) -> SubscriptionParse function, passing each url
 * through unchanged.
 */
package com.drarano.parsing

private class ParseAsSingboxFunction(
    private val parser: XrayLinkParser,
) : (String) -> XrayLinkParser.SubscriptionParse {
    override fun invoke(url: String): XrayLinkParser.SubscriptionParse = parser.parseAsSingbox(url)
}

/*
 * Exposes parser.parseAsGeneric as a (String) -> SubscriptionParse function, passing each url
 * through unchanged.
 */
package com.drarano.parsing

private class ParseAsGenericFunction(
    private val parser: XrayLinkParser,
) : (String) -> XrayLinkParser.SubscriptionParse {
    override fun invoke(url: String): XrayLinkParser.SubscriptionParse = parser.parseAsGeneric(url)
}

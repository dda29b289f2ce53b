package com.drarano.dnsresolve

import java.io.IOException

/**
 * Число переадресаций для [url] превысило предел [limit].
 */
internal class TooManyRedirects(val url: String, val limit: Int) : IOException(
    "Число шагов переадресации превысило предел $limit"
)

package com.drarano.dnsresolve

import java.io.IOException

/** An I/O failure raised for an HTTP status. */
internal class HttpStatusException(message: String) : IOException(message)

package com.drarano.dnsresolve

import java.io.IOException

/** An I/O failure raised for an HTTP status. */
private class HttpStatusException(message: String) : IOException(message)

package com.drarano.dnsresolve

import java.io.IOException

/**
 * Цепочка разрешения не дала адресов для хоста.
 */
internal class NoAddresses(host: String) : IOException("цепочка не дала адресов для $host")

/*
 * Signals a response body larger than its limit, keeping both byte counts.
 */
package com.drarano.dnsresolve

import java.io.IOException

class BodyLimitExceeded(val observedBytes: Long, val limitBytes: Long) :
    IOException("тело ответа $observedBytes байт превышает предел $limitBytes")

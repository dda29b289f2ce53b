package com.drarano.dnsresolve

import java.io.IOException

/**
 * Дедлайн обращения исчерпан; несёт адрес, дедлайн и число шагов переадресации.
 */
class DeadlineExceeded(
    val url: String,
    val deadlineMs: Int,
    val hops: Int,
) : IOException("Превышен дедлайн обращения ($deadlineMs мс, шагов переадресации: $hops)")

package com.drarano.dnsresolve

import java.io.IOException

/** Сырая схема цели — в [scheme], `null` когда у адреса нет `scheme://`. */
internal class UnsupportedScheme(val url: String, val scheme: String?) : IOException(
    if (scheme == null) "Неподдерживаемая схема: адрес не распознан"
    else "Неподдерживаемая схема $scheme://: поддерживается только https://"
)

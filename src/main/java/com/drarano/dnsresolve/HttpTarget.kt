package com.drarano.dnsresolve

/**
 * HTTP-цель: хост, порт и путь с query-строкой.
 */
data class HttpTarget(
    /** Хост цели. */
    val host: String,
    /** Порт цели. */
    val port: Int,
    /** Путь+query запроса. */
    val pathAndQuery: String,
) {
    /**
     * `Host:`-заголовок (RFC 7230, §5.5). Для [HTTPS_PORT] порт опускается,
     * для любого другого порта добавляется как `host:port`.
     */
    val authority: String get() = if (port == HTTPS_PORT) host else "$host:$port"

    /**
     * Only port 443 is dropped from authority; port 8443, for example, gives "host:8443", and port
     * 80 still gives "host:80".
     */
    companion object {
        /** Стандартный HTTPS-порт; в [authority] не указывается. */
        const val HTTPS_PORT = 443
    }
}

package com.drarano.conninfo

import java.util.Locale

/**
 * The connection sub-rows. A row is emitted ONLY when its [ConnectionInfo] source is present, so a
 * missing metric is simply absent — never "0" or a placeholder.
 *
 * Order is fixed (server, protocol, mode, uptime, traffic, rate, handshake, masking, network,
 * share line, share login, rules); `of()` emits an `InfoRow` per present source.
 */
object ConnectionInfoRows {

    /**
     * The Протокол row is always emitted because the engine name is always known; every other row
     * depends on its source being present.
     */
    fun of(info: ConnectionInfo, nowMs: Long): List<InfoRow> = buildList {
        // A blank or absent server name renders no Сервер row.
        info.serverName?.takeIf { it.isNotBlank() }?.let { add(InfoRow("Сервер", it)) }
        add(InfoRow("Протокол", protocolLine(info.protocol, info.engine)))
        info.modeLabel?.let { add(InfoRow("Режим", it)) }
        info.uptimeMs?.let { add(InfoRow("В сети", duration(it))) }
        info.traffic?.let { t ->
            add(InfoRow("Принято", bytes(t.rxTotal)))
            add(InfoRow("Отправлено", bytes(t.txTotal)))
            // Rates are shown only as a pair, so a single known direction produces no Скорость row
            // at all.
            if (t.rxRate != null && t.txRate != null) {
                add(InfoRow("Скорость", "↓ ${rate(t.rxRate)}  ↑ ${rate(t.txRate)}"))
            }
        }
        handshakeLine(info.handshake, nowMs)?.let { add(InfoRow("Рукопожатие", it)) }
        info.masking?.let { add(InfoRow("Маскировка", it)) }
        info.network?.let { add(InfoRow("Сеть телефона", networkLine(it))) }
        info.shareLine?.let { add(InfoRow("Раздача прокси", it)) }
        info.login?.let { add(InfoRow("Логин раздачи", it)) }
        info.rulesLabel?.let { add(InfoRow("Правила", it)) }
    }

    internal fun protocolLine(protocol: String?, engine: String): String {
        val engineName = when (engine) {
            "xray" -> "Xray"
            "singbox" -> "sing-box"
            "mihomo" -> "Mihomo"
            else -> engine
        }
        // For example, protocol "vless" with engine "xray" gives "vless · Xray". An unknown engine
        // is shown verbatim, and a blank protocol leaves just the engine name.
        return if (!protocol.isNullOrBlank()) "$protocol · $engineName" else engineName
    }

    internal fun handshakeLine(h: ConnectionInfo.Handshake, nowMs: Long): String? = when (h) {
        ConnectionInfo.Handshake.NotApplicable -> null
        ConnectionInfo.Handshake.None -> "ещё не было"
        is ConnectionInfo.Handshake.At -> {
            val age = nowMs - h.unixMs
            // Any age under one second, including a negative age from a handshake stamped after
            // nowMs, reads «только что».
            if (age < 1_000) "только что" else "${duration(age)} назад"
        }
    }

    internal fun networkLine(n: ConnectionInfo.Network): String {
        val kind = when (n.kind) {
            ConnectionInfo.NetworkKind.WIFI -> "Wi-Fi"
            ConnectionInfo.NetworkKind.CELLULAR -> "мобильная"
            ConnectionInfo.NetworkKind.ETHERNET -> "Ethernet"
            ConnectionInfo.NetworkKind.OTHER -> "другая"
        }
        return if (n.iface.isNullOrBlank()) kind else "$kind (${n.iface})"
    }

    internal fun shareLine(s: ConnectionInfo.Share): String = ShareAddress.line(s.listener.bind, s.listener.port, s.lanIp)

    /** A compact «1 ч 02 мин», «14 мин 35 с», «12 с» rendering of a millisecond span. */
    internal fun duration(ms: Long): String {
        // Negative spans clamp to zero, and sub-second remainders are dropped. For example,
        // 3_755_000 ms is 3755 s, which renders as «1 ч 02 мин»; seconds are not shown once hours
        // appear.
        val total = ms.coerceAtLeast(0) / 1_000
        val h = total / 3_600
        val m = (total % 3_600) / 60
        val s = total % 60
        return when {
            h > 0 -> "$h ч ${"%02d".format(Locale.US, m)} мин"
            m > 0 -> "$m мин ${"%02d".format(Locale.US, s)} с"
            else -> "$s с"
        }
    }

    /** Decimal byte label: B, KB (1e3), MB (1e6), GB (1e9) — throughput/transfer convention. */
    fun bytes(bytes: Long): String = when {
        // Locale.US keeps the dot as the decimal separator. For example, 1_500_000 gives "1.5 MB".
        // Because %.0f rounds, 999_999 gives "1000 KB" rather than switching to MB.
        bytes >= 1_000_000_000 -> "%.2f GB".format(Locale.US, bytes / 1e9)
        bytes >= 1_000_000 -> "%.1f MB".format(Locale.US, bytes / 1e6)
        bytes >= 1_000 -> "%.0f KB".format(Locale.US, bytes / 1e3)
        else -> "$bytes B"
    }

    internal fun rate(bytesPerSec: Long): String = "${bytes(bytesPerSec)}/s"
}

package com.drarano.widget

import android.content.Context
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigListing
import com.drarano.db.ConfigType
import com.drarano.parsing.AwgGeneration
import com.drarano.ui.protocolLabelFor

/**
 * Maps the connectable entries to the widget's list rows {id, name, sub}.
 */
object WidgetComposition {

    suspend fun rows(ctx: Context): List<WidgetCompositionStamp.Row> {
        val db = AppDatabase.get(ctx)
        return ConfigListing.connectable(ctx, db).map { listed ->
            val e = listed.entry
            // Blank names become BLANK_NAME, which is also the text the stamp hashes.
            WidgetCompositionStamp.Row(id = e.id, name = e.name.ifBlank { BLANK_NAME }, sub = subLabel(e))
        }
    }

    /** Sub-label of a row: the protocol label for raw configs, otherwise a
     *  display name derived from the URI scheme. */
    fun subLabel(e: ConfigEntry): String = when (e.type) {
        // A null protocol label falls back to the fixed label.
        ConfigType.RAW_CONFIG -> protocolLabelFor(AwgGeneration.of(e.rawContent)) ?: "Свой конфиг"
        else -> when (val scheme = e.rawContent.substringBefore("://", "").trim().lowercase()) {
            "vless" -> "VLESS"
            "vmess" -> "VMess"
            "trojan" -> "Trojan"
            "ss" -> "Shadowsocks"
            "hysteria2", "hy2" -> "Hysteria2"
            "wg", "wireguard" -> "WireGuard"
            "tt" -> "TrustTunnel"
            "" -> "Сервер"
            else -> scheme.replaceFirstChar { it.uppercase() }
        }
    }

    const val BLANK_NAME = "(без имени)"
}

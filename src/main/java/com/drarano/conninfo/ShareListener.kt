/*
 * Extracts the shared proxy listener's bind address and port from a rendered engine config, which
 * is either mihomo YAML or sing-box JSON. parse takes the YAML path only when engine is exactly
 * "mihomo". Any exception from either parser becomes null, and so does any missing or mistyped
 * field. Each path uses the first entry that carries the expected identifier and ignores any later
 * ones. Whether the bind address is loopback or wildcard is decided by ShareAddress.
 */
package com.drarano.conninfo

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.drarano.engine.raw.YamlShape
import com.drarano.engine.raw.text
import java.io.StringReader

/**
 * The proxy listener that a rendered engine config exposes for sharing.
 * Pure parsing only: this does no NetworkInterface probing; the caller
 * decides what to do with the bind address it returns.
 */
data class ShareListener(val bind: String, val port: Int) {
    val isLoopback: Boolean get() = ShareAddress.isLoopback(bind)
    val isWildcard: Boolean get() = ShareAddress.isWildcard(bind)

    companion object {
        /** Identifiers this parser looks for: mihomo's listener is found by
         * its NAME, sing-box's inbound by its JSON TAG. */
        const val MIHOMO_NAME = "shimmer-external"
        const val JSON_TAG = "socks-proxy-in"

        fun parse(engine: String, doc: String): ShareListener? = runCatching {
            if (engine == "mihomo") parseMihomo(doc) else parseJson(doc)
        }.getOrNull()

        private fun parseMihomo(doc: String): ShareListener? {
            val root = YamlShape.read(doc) as? YamlShape.Coll ?: return null
            if (!root.isMap) return null
            val listeners = root.pairs().firstOrNull { it.first.text() == "listeners" }?.second
                as? YamlShape.Coll ?: return null
            // A listeners value that is a map rather than a sequence is rejected outright.
            if (listeners.isMap) return null
            val ours = listeners.items.asSequence()
                .mapNotNull { (it as? YamlShape.Coll)?.takeIf { c -> c.isMap } }
                .map { entry -> entry.pairs().associate { (k, v) -> (k.text() ?: "") to v.text() } }
                .firstOrNull { it["name"] == MIHOMO_NAME } ?: return null
            // Every value is flattened through text(), so a port of "7890" parses to 7890, while a
            // port that is absent or not numeric yields null.
            val port = ours["port"]?.toIntOrNull() ?: return null
            val bind = ours["listen"] ?: return null
            return ShareListener(bind, port)
        }

        private fun parseJson(doc: String): ShareListener? {
            val reader = JsonReader(StringReader(doc))
            reader.isLenient = true
            val root = JsonParser.parseReader(reader).takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val inbounds = root.get("inbounds")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
            val ours = inbounds.firstOrNull {
                it.isJsonObject && it.asJsonObject.get("tag")?.takeIf { t -> t.isJsonPrimitive }?.asString == JSON_TAG
            }?.asJsonObject ?: return null
            // listen_port wins over port. A key present as JSON null is not skipped, because Gson
            // returns JsonNull there, and the next check rejects it.
            val portEl = ours.get("listen_port") ?: ours.get("port") ?: return null
            if (!portEl.isJsonPrimitive || !portEl.asJsonPrimitive.isNumber) return null
            val port = portEl.asInt
            val bind = ours.get("listen")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
            return ShareListener(bind, port)
        }
    }
}

package com.drarano.db.profile

import android.util.Log
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.dto.ProfileItem
import com.drarano.engine.MihomoUriConverter
import com.drarano.parsing.AwgToMihomoConverter
import com.drarano.parsing.XrayLinkParser

/**
 * Plans **parallel sibling outbounds** for a profile — one sibling for each
 * unique proxy connection referenced by the profile's actions.
 *
 * **Two engine paths:**
 *   - **Generic (sing-box / Xray):** parses the connection's URI into a
 *     [com.drarano.dto.ProfileItem] via [XrayLinkParser]. Use [planGenericFor].
 *   - **Mihomo YAML:** takes a stored `__mihomo__` block, or converts via
 *     [AwgToMihomoConverter] / [MihomoUriConverter], and renames the proxy to
 *     the synthetic connection tag via regex on `name:`. Use [planFor].
 */
object ParallelOutbounds {

    private const val TAG = "ParallelOutbounds"
    /**
     * The newline is part of the marker, so the marker must fill the whole first line.
     */
    private const val MIHOMO_PREFIX = "__mihomo__\n"

    /**
     * Mihomo engine plan.
     *
     * Each [SiblingProxy.yamlBlock] is the content of one mihomo `proxies:`
     * list item with `name:` rewritten to the deterministic `conn-{id}` tag.
     */
    data class Plan(val siblingProxies: List<SiblingProxy>) {
        val hasAnything: Boolean get() = siblingProxies.isNotEmpty()
    }

    data class SiblingProxy(
        /** Synthetic proxy name, e.g. `"conn-42"`. */
        val name: String,
        /** The mihomo proxies-list item for this sibling. */
        val yamlBlock: String,
    )

    /**
     * Generic engine plan. Each [GenericSibling.profile] is a fully-parsed
     * [ProfileItem].
     *
     * Connections whose content is not a parseable proxy URI are skipped here
     * and logged via `Log.w`.
     */
    data class GenericPlan(val siblings: List<GenericSibling>) {
        val hasAnything: Boolean get() = siblings.isNotEmpty()
    }

    data class GenericSibling(
        /** Original connection DB id. */
        val entryId: Long,
        /** Deterministic outbound tag, e.g. `"conn-42"`. */
        val tag: String,
        val profile: ProfileItem,
    )

    /** Deterministic proxy/outbound name for a connection id. */
    fun connTag(connectionId: Long): String = "conn-$connectionId"

    /**
     * Mihomo engine: build a [Plan] for the given profile.
     *
     * Iterates the profile's actions, collects the unique set of
     * `proxyConnectionId` referenced, resolves each to a [ConfigEntry], and
     * extracts the body of the mihomo `proxies:` item with its `name:`
     * rewritten to the deterministic sibling tag.
     *
     * Skips connections that can't be resolved or converted — logs via `Log.w`.
     */
    suspend fun planFor(db: AppDatabase, profile: ProfileWithActions): Plan {
        val connIds = collectConnIds(profile)
        // Returns before touching the database when no action references a connection.
        if (connIds.isEmpty()) return Plan(emptyList())

        // Loads every entry once and indexes it by id, so there is no query per connection.
        val all = db.configDao().getAll()
        val byId = all.associateBy { it.id }

        val proxies = mutableListOf<SiblingProxy>()
        for (connId in connIds) {
            val entry = byId[connId] ?: run {
                Log.w(TAG, "Connection id=$connId referenced by an action not found, skipping")
                continue
            }
            val sibling = extractMihomoSibling(entry) ?: continue
            proxies += sibling
        }
        return Plan(proxies)
    }

    /**
     * Xray/sing-box engine: build a [GenericPlan] for the given profile.
     * Same resolution flow as [planFor], but parses each unique referenced
     * connection's URI via [XrayLinkParser] and tags it with
     * `conn-${entry.id}`.
     */
    suspend fun planGenericFor(db: AppDatabase, profile: ProfileWithActions): GenericPlan {
        val connIds = collectConnIds(profile)
        if (connIds.isEmpty()) return GenericPlan(emptyList())

        val all = db.configDao().getAll()
        val byId = all.associateBy { it.id }

        val siblings = mutableListOf<GenericSibling>()
        for (connId in connIds) {
            val entry = byId[connId] ?: run {
                Log.w(TAG, "Connection id=$connId referenced by an action not found, skipping")
                continue
            }
            val parsed = XrayLinkParser.parse(entry.rawContent)
            if (parsed == null) {
                // Not a proxy URI; only the mihomo plan can use such content.
                Log.w(TAG, "Connection ${entry.id} rawContent isn't a parseable proxy URI " +
                    "(likely __mihomo__ block or RAW_CONFIG); skipping for sing-box/xray plan")
                continue
            }
            siblings += GenericSibling(
                entryId = entry.id,
                tag = connTag(entry.id),
                profile = parsed,
            )
        }
        return GenericPlan(siblings)
    }

    /**
     * `distinct` keeps first-seen order, so siblings follow action order. Actions without a proxy
     * connection contribute nothing.
     */
    private fun collectConnIds(profile: ProfileWithActions): List<Long> {
        return profile.actions
            .mapNotNull { it.action.proxyConnectionId }
            .distinct()
    }

    /**
     * Mihomo: given a persisted [ConfigEntry] of any flavor, return the
     * single mihomo proxy block to nest as one sibling. Returns null (with
     * a log) when conversion isn't possible — callers swallow nulls and
     * continue planning the remaining connections.
     */
    internal fun extractMihomoSibling(entry: ConfigEntry): SiblingProxy? {
        val syntheticName = connTag(entry.id)
        if (entry.rawContent.startsWith(MIHOMO_PREFIX)) {
            // Strip the marker and rename the proxy to the synthetic name.
            val body = entry.rawContent.removePrefix(MIHOMO_PREFIX)
            // For example, `  - name: old` followed by `    type: ss` becomes `name: "conn-42"`
            // and `type: ss` after the line cleanup below.
            val renamed = renameFirst(body, syntheticName)
                ?: run {
                    Log.w(TAG, "Connection ${entry.id} __mihomo__ block has no name: field")
                    return null
                }
            // Drop a leading `  - ` / `- ` list marker from each line, then
            // one 4-space indent level if present.
            val block =
                renamed.lines().joinToString("\n") { line ->
                    val t = line.removePrefix("  - ").removePrefix("- ")
                    // Strips one level only, so deeper nesting keeps its relative indent.
                    if (t.startsWith("    ")) t.removePrefix("    ") else t
                }.trimEnd()
            return SiblingProxy(name = syntheticName, yamlBlock = block)
        }

        // Each branch returns, so a `__mihomo__` block is never tried as a conf or URI, and a conf
        // is never tried as a URI.
        if (AwgToMihomoConverter.isWgConf(entry.rawContent)) {
            val full = try {
                // The converter receives the synthetic name directly, so this path needs no
                // rename.
                AwgToMihomoConverter.convert(entry.rawContent, syntheticName)
            } catch (e: Exception) {
                Log.w(TAG, "Connection ${entry.id} AWG conversion failed", e)
                return null
            }
            val block = extractFirstProxyBlock(full) ?: run {
                Log.w(TAG, "Connection ${entry.id} converted YAML has no `proxies:` section")
                return null
            }
            return SiblingProxy(name = syntheticName, yamlBlock = block)
        }

        val item = XrayLinkParser.parse(entry.rawContent) ?: run {
            Log.w(TAG, "Connection ${entry.id} rawContent isn't __mihomo__, " +
                "WG/AWG conf, or a parseable URI, skipping")
            return null
        }
        val raw = MihomoUriConverter.toMihomoProxy(item, syntheticName) ?: run {
            Log.w(TAG, "Connection ${entry.id} protocol ${item.configType} not supported by MihomoUriConverter")
            return null
        }
        // The converter output is used unchanged; no list-marker or indent stripping is applied.
        return SiblingProxy(name = syntheticName, yamlBlock = raw)
    }

    /**
     * Extract the **first** item from the `proxies:` list of a converted
     * Mihomo YAML document, without the `proxies:` key. The item's leading
     * `  - ` / `- ` marker is removed and continuation lines lose one 4-space
     * indent level. Returns null when there is no `proxies:` key or no item
     * under it.
     */
    internal fun extractFirstProxyBlock(yaml: String): String? {
        val lines = yaml.lines()
        // Only an unindented `proxies:` key matches; trailing spaces are ignored, but an inline
        // value such as `proxies: []` does not match.
        val proxiesIdx = lines.indexOfFirst { it.trimEnd() == "proxies:" }
        if (proxiesIdx < 0) return null

        var start = -1
        // Defaults to the end of the text, so a last item with no following key runs to EOF.
        var end = lines.size
        // If `proxies:` is the last line this range is empty, and the null check below returns
        // null.
        for (i in (proxiesIdx + 1)..lines.lastIndex) {
            val line = lines[i]
            val trimmed = line.trimStart()
            if (start < 0) {
                if (trimmed.startsWith("- ")) {
                    start = i
                } else if (line.isNotBlank() && !line.startsWith(" ") && !line.startsWith("\t")) {
                    return null
                }
            } else {
                // A later item is a dash at exactly two spaces. Dashes at four or more spaces
                // belong to nested lists inside the first item.
                // A new list item at the same 2-space indent ends the first item.
                val isAnotherItem = trimmed.startsWith("- ") &&
                    line.startsWith("  ") && !line.startsWith("    ")
                if (isAnotherItem) {
                    end = i
                    break
                }
                if (line.isNotBlank() && !line.startsWith(" ") && !line.startsWith("\t")) {
                    // New top-level key (e.g. `rules:`) — end the list.
                    end = i
                    break
                }
            }
        }
        if (start < 0) return null

        val firstLine = lines[start].removePrefix("  - ").removePrefix("- ")
        val slice = lines.subList(start + 1, end).joinToString("\n") { line ->
            // Drop one 4-space indent level from continuation lines.
            if (line.startsWith("    ")) line.removePrefix("    ") else line
        }.trimEnd()
        // A one-line item gives just the first line, with no trailing newline.
        return firstLine + if (slice.isNotEmpty()) "\n$slice" else ""
    }

    /** Replace the value of the FIRST `name:` line with `"<quoted>"`. */
    private val NAME_RE = Regex("""(name:\s*)([^\r\n]*)""")
    internal fun renameFirst(block: String, newName: String): String? {
        // Returns null instead of the unchanged block, so the caller can log the missing field.
        if (!NAME_RE.containsMatchIn(block)) return null
        // Once the first match is rewritten, every later match is returned as-is.
        var replaced = false
        return NAME_RE.replace(block) { mr ->
            if (replaced) mr.value
            else {
                replaced = true
                // New name is written as a double-quoted YAML scalar.
                "${mr.groupValues[1]}\"$newName\""
            }
        }
    }
}

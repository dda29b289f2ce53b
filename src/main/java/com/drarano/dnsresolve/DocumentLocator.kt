/*
 * Turns a configuration document in one of three dialects into either a list of located endpoints
 * or a rejection or degradation outcome. JSON dialects first pass a strict token scan, then the
 * text is composed into a SnakeYAML node tree under loader limits, walked for out-of-subset forms,
 * and handed to the locator for its dialect. Each locator builds chained and alternative name sets
 * from groups, detours or balancers, assigns each endpoint a role, and gathers derived sites for
 * handshake and transport host fields. Every position goes through Doc.toUtf16 and valueRange,
 * whose failures throw OutOfSubsetException back to locate.
 */
package com.drarano.dnsresolve

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.EOFException
import java.io.StringReader
import java.util.IdentityHashMap
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.composer.ComposerException
import org.yaml.snakeyaml.constructor.DuplicateKeyException
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag

/**
 * Находит в документе конфигурации узлы-эндпоинты, отвергает форму вне поддерживаемого
 * подмножества и приводит позицию каждого значения адреса к диапазону текста.
 *
 * По типу узла выводит производные места под [HOST_PLACEHOLDER]: то, которое надо заполнить,
 * то, которое надо материализовать, и то, которое трогать нельзя.
 */
object DocumentLocator {

    /**
     * Passed as maxAliasesForCollections, so alias expansion is bounded while composing; exceeding
     * it surfaces as a YAMLException, and any alias that survives is rejected later by
     * structuralRejection.
     */
    private const val ALIAS_COUNTER_HEADROOM = 64

    /** Маркер подстановки host. */
    const val HOST_PLACEHOLDER: String = "%HOST%"

    /** Встроенные цели групп, за которыми не стоит узел. */
    private val BUILTIN_NODES = setOf("DIRECT", "REJECT", "REJECT-DROP", "PASS", "COMPATIBLE", "GLOBAL")

    /**
     * Groups of these types turn their members into alternatives, but only when at least two
     * members name proxies of the document.
     */
    private val MIHOMO_SELECTION_GROUP_TYPES = setOf("select", "url-test", "urltest", "fallback", "load-balance")
    /**
     * Sing-box outbound types whose own `outbounds` list is read as a set of alternatives.
     */
    private val SINGBOX_SELECTION_TYPES = setOf("selector", "urltest")

    /**
     * Matches tags such as "conn-7" or "conn-12" but not "conn-" or "conn-1a"; role tests it
     * first, so it outranks chain and alternative membership.
     */
    private val PARALLEL_TAG = Regex("""^conn-\d+$""")

    /** Эти типы идут поверх TLS даже без явного `tls: true`. */
    private val TLS_IMPLIED_TYPES = setOf("trojan", "hysteria2", "trusttunnel", "tuic")

    /** Написания булева в YAML 1.1. */
    private val YAML11_TRUE = setOf("yes", "true", "on")
    /**
     * tlsFlag compares the lowercased scalar text against these sets, so "On" becomes "on" and
     * reads as true.
     */
    private val YAML11_FALSE = setOf("no", "false", "off")

    /**
     * Теги, которые загрузчик разрешает сам. Узел с тегом вне этого набора несёт явный тег
     * и лежит вне поддерживаемой формы.
     */
    private val RESOLVER_TAGS = setOf(
        Tag.STR, Tag.INT, Tag.FLOAT, Tag.BOOL, Tag.NULL,
        Tag.TIMESTAMP, Tag.MERGE, Tag.YAML, Tag.MAP, Tag.SEQ,
    )

    /**
     * Исходный текст документа с переводом позиций SnakeYAML в индексы строки.
     */
    class Doc(val text: String) {
        // UTF-16 index of the high half of each valid surrogate pair, ascending by construction;
        // toUtf16 relies on that order for its binary search.
        private val pairs: IntArray = scanPairs(text)

        val length: Int get() = text.length

        fun substring(start: Int, end: Int): String = text.substring(start, end)

        fun indexOf(ch: Char, startIndex: Int): Int = text.indexOf(ch, startIndex)

        /**
         * Индекс в UTF-16 — SnakeYAML считает позиции в кодовых точках, а строка считает
         * в единицах UTF-16; суррогатная пара сдвигает всё, что стоит после неё.
         */
        fun toUtf16(codePointIndex: Int): Int {
            // Index zero and any negative index both map to the start of the text.
            if (codePointIndex <= 0) return 0
            // Without pairs code points and UTF-16 units coincide, so only clamping to the length
            // is needed.
            if (pairs.isEmpty()) return minOf(codePointIndex, text.length)
            // Кодовых точек в тексте ровно длина минус число пар: индекс не меньше этого — конец текста.
            if (codePointIndex >= text.length - pairs.size) return text.length
            // pairs[mid] - mid is the code-point index of the mid-th pair, since each earlier pair
            // took one extra unit; lo ends as the count of pairs lying before codePointIndex. For
            // "a😀b", pairs = [1]; code point 2 ('b') counts that pair and maps to 3, while code
            // point 1 counts none and maps to 1.
            var lo = 0
            var hi = pairs.size
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                // Strict less-than: a pair starting exactly at the index has not yet shifted it.
                if (pairs[mid] - mid < codePointIndex) lo = mid + 1 else hi = mid
            }
            return codePointIndex + lo
        }

        private companion object {
            val NONE = IntArray(0)

            /**
             * Allocates only when the first pair appears, starting at 16 slots and doubling when
             * full; a lone surrogate is stepped over one unit and not recorded.
             */
            fun scanPairs(text: String): IntArray {
                var found: IntArray? = null
                var n = 0
                var i = 0
                while (i < text.length) {
                    if (text[i].isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()) {
                        var acc = found ?: IntArray(16)
                        if (n == acc.size) acc = acc.copyOf(acc.size * 2)
                        acc[n++] = i
                        found = acc
                        // Skips the low half so it is not examined again as a separate unit.
                        i += 2
                    } else {
                        i++
                    }
                }
                // Trimmed to the number found; text without pairs shares the single empty array.
                return found?.copyOf(n) ?: NONE
            }
        }
    }

    /**
     * Order of steps: strict JSON check, compose, structural walk, root-is-mapping check,
     * external-source check, dialect locator, endpoint count limit. Each step returns early with
     * its outcome, so a later step never sees a document an earlier one refused.
     */
    fun locate(
        document: String,
        dialect: ConfigDialect,
        limits: DocumentLimits = DocumentLimits.DEFAULT,
    ): LocateOutcome {
        // Runs before composing because the YAML parser would accept text that is not JSON.
        rejectIfNotJson(document, dialect)?.let { return it }

        val root = try {
            // Composing builds nodes without constructing objects; the neutralised text keeps the
            // original length, so node marks still index the original document.
            Yaml(loaderOptions(limits)).compose(StringReader(neutraliseJsonOnlyEscapes(document, dialect)))
        } catch (e: DuplicateKeyException) {
            return LocateOutcome.Rejected(RejectReason.FORM_OUT_OF_SUBSET, "${SupportedSubset.DUPLICATE_KEYS}: ${e.message}")
        } catch (e: ComposerException) {
            return LocateOutcome.Rejected(RejectReason.FORM_OUT_OF_SUBSET, "${SupportedSubset.SINGLE_DOCUMENT}: ${e.message}")
        } catch (e: YAMLException) {
            return LocateOutcome.Rejected(RejectReason.DOCUMENT_UNPARSEABLE, e.message ?: e.toString())
        }
        if (root == null) {
            // Пустой документ или один комментарий композер пропускает, не дав ни одного узла.
            return LocateOutcome.Rejected(RejectReason.DOCUMENT_UNPARSEABLE, "документ пуст: разбор не дал ни одного узла")
        }
        // Depth, alias, anchor, style, tag and key checks cover the whole tree before any dialect
        // code reads it.
        structuralRejection(root, document, limits)?.let { return it }
        if (root !is MappingNode) {
            return LocateOutcome.Rejected(RejectReason.FORM_OUT_OF_SUBSET, "${SupportedSubset.ROOT_IS_MAPPING}: корень документа — ${root.nodeId}")
        }

        // A mihomo document that declares proxy-providers yields a degraded outcome and no
        // endpoints at all.
        externalSourceDegradation(root, dialect)?.let { return it }

        // Built from the original text, not the neutralised one; both have the same length, so
        // positions agree.
        val doc = Doc(document)
        return try {
            val endpoints = when (dialect) {
                ConfigDialect.MIHOMO_YAML -> locateMihomo(root, doc)
                ConfigDialect.XRAY_JSON -> locateXray(root, doc)
                ConfigDialect.SINGBOX_JSON -> locateSingbox(root, doc)
            }
            // Counts located endpoints, not outbounds; an xray outbound with several addresses or
            // peers contributes one per entry.
            if (endpoints.size > limits.maxEndpointNodes) {
                LocateOutcome.Rejected(
                    RejectReason.STRUCTURE_LIMIT_EXCEEDED,
                    "число узлов, рассматриваемых как эндпоинты (${endpoints.size}), превышает предел ${limits.maxEndpointNodes}",
                )
            } else {
                LocateOutcome.Located(endpoints)
            }
        } catch (e: OutOfSubsetException) {
            LocateOutcome.Rejected(RejectReason.FORM_OUT_OF_SUBSET, e.message ?: "")
        }
    }

    /** Экранирование, которое понимает JSON, но не принимает парсер YAML. */
    private val JSON_SLASH_ESCAPE = "\\/"

    /**
     * Только для JSON-диалектов.
     *
     * `\/` — валидный JSON, но парсер YAML его не принимает. Каждая такая пара заменяется
     * экранированием той же длины, так что позиции в тексте не сдвигаются.
     */
    private fun neutraliseJsonOnlyEscapes(document: String, dialect: ConfigDialect): String {
        // Mihomo text is returned unchanged, and so is JSON text that contains no `\/`.
        if (dialect == ConfigDialect.MIHOMO_YAML || JSON_SLASH_ESCAPE !in document) return document
        val out = StringBuilder(document.length)
        var i = 0
        while (i < document.length) {
            val ch = document[i]
            // Each backslash is consumed together with its following character, so in `\\/` the
            // escaped backslash is copied as is and the slash after it stays plain; `a\/b` becomes
            // `a\\b`, still four characters.
            if (ch == '\\' && i + 1 < document.length) {
                val next = document[i + 1]
                out.append('\\').append(if (next == '/') '\\' else next)
                i += 2
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }

    /**
     * Строгая проверка, что документ JSON-диалекта действительно JSON: парсер YAML принял бы
     * и то, что JSON-разбор отвергает.
     *
     * Только для JSON-диалектов.
     */
    private fun rejectIfNotJson(document: String, dialect: ConfigDialect): LocateOutcome.Rejected? {
        if (dialect == ConfigDialect.MIHOMO_YAML) return null
        // Non-lenient mode makes Gson refuse comments, unquoted names and single-quoted strings.
        val reader = JsonReader(StringReader(document)).apply { isLenient = false }
        return try {
            scanJsonTokens(reader)
            null
        } catch (e: EOFException) {
            LocateOutcome.Rejected(RejectReason.DOCUMENT_UNPARSEABLE, "документ ${dialect.name} оборван или пуст: ${e.message}")
        } catch (e: Exception) {
            LocateOutcome.Rejected(RejectReason.FORM_OUT_OF_SUBSET, "${SupportedSubset.JSON_DIALECT_IS_JSON}: ${e.message}")
        }
    }

    /**
     * Сквозь весь документ целиком: одного `beginObject()` хватило бы ровно на один верхний
     * объект, и всё, что стоит после него, осталось бы неразобранным.
     */
    private fun scanJsonTokens(reader: JsonReader) {
        // Reads every token until END_DOCUMENT; in strict mode content after the top-level value
        // makes peek throw. Numbers are read with nextString, so their size is never converted and
        // cannot fail.
        while (true) {
            when (reader.peek()) {
                JsonToken.END_DOCUMENT -> return
                JsonToken.BEGIN_ARRAY -> reader.beginArray()
                JsonToken.END_ARRAY -> reader.endArray()
                JsonToken.BEGIN_OBJECT -> reader.beginObject()
                JsonToken.END_OBJECT -> reader.endObject()
                JsonToken.NAME -> reader.nextName()
                JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
                JsonToken.BOOLEAN -> reader.nextBoolean()
                JsonToken.NULL -> reader.nextNull()
                else -> Unit
            }
        }
    }

    /**
     * With merging off at compose, a `<<` key stays in the tree for structuralRejection to see.
     * The nesting limit is only a backstop behind the maxDepth walk, and exceeding codePointLimit
     * surfaces as YAMLException, reported as unparseable.
     */
    private fun loaderOptions(limits: DocumentLimits) = LoaderOptions().apply {
        isAllowDuplicateKeys = false
        isMergeOnCompose = false
        nestingDepthLimit = limits.maxDepthBackstop
        codePointLimit = limits.maxCodePoints
        maxAliasesForCollections = ALIAS_COUNTER_HEADROOM
    }

    /**
     * Обход дерева стеком вместо рекурсии: глубина, повторные узлы, якоря, блочные скаляры,
     * явные теги и ключи отображений.
     */
    private fun structuralRejection(root: Node, document: String, limits: DocumentLimits): LocateOutcome? {
        // Identity map because an alias composes to the very same Node instance as its anchor, so
        // a repeated instance is the sign of an alias.
        val visited = IdentityHashMap<Node, Boolean>()
        val stack = ArrayDeque<Pair<Node, Int>>()
        // Root counts as depth 1 and every child, keys included, as one more; root mapping keys
        // and values sit at depth 2.
        stack.addLast(root to 1)
        while (stack.isNotEmpty()) {
            val (node, depth) = stack.removeLast()
            if (depth > limits.maxDepth) {
                return LocateOutcome.Rejected(
                    RejectReason.STRUCTURE_LIMIT_EXCEEDED,
                    "глубина вложенности документа превышает предел ${limits.maxDepth}",
                )
            }
            // Узел, встреченный второй раз, — раскрытый алиас.
            if (visited.put(node, true) != null) {
                return reject(SupportedSubset.NO_ALIASES, "узел документа встречается более одного раза")
            }
            node.anchor?.let { return reject(SupportedSubset.NO_ANCHORS, "узел несёт якорь &$it") }
            // Literal and folded styles span several lines, so their value cannot map to one text
            // range.
            if (node is ScalarNode &&
                (node.scalarStyle == DumperOptions.ScalarStyle.LITERAL
                    || node.scalarStyle == DumperOptions.ScalarStyle.FOLDED)
            ) {
                return reject(SupportedSubset.SINGLE_LINE_SCALARS, "блочный скаляр")
            }
            // A plain `<<` resolves to Tag.MERGE, which is in the set, so the key-text check below
            // is what rejects merge keys.
            if (node.tag !in RESOLVER_TAGS) {
                return reject(SupportedSubset.NO_EXPLICIT_TAGS, "явный тег ${node.tag}")
            }
            if (node is MappingNode) {
                // Key nodes are pushed as well, so their anchors, tags and styles go through the
                // same checks as values.
                val keys = HashSet<String>(node.value.size)
                for (pair in node.value) {
                    val key = pair.keyNode
                    if (key !is ScalarNode) {
                        return reject(SupportedSubset.PLAIN_KEYS, "ключ отображения не является скаляром")
                    }
                    if (key.value == "<<") return reject(SupportedSubset.NO_MERGE_KEYS, "ключ слияния <<")
                    if (!keys.add(key.value)) {
                        return reject(SupportedSubset.DUPLICATE_KEYS, "ключ ${key.value} повторяется в одном отображении")
                    }
                    stack.addLast(key to depth + 1)
                    stack.addLast(pair.valueNode to depth + 1)
                }
            } else if (node is SequenceNode) {
                for (item in node.value) stack.addLast(item to depth + 1)
            }
        }
        return null
    }

    private fun reject(rule: SupportedSubset, detail: String): LocateOutcome.Rejected =
        LocateOutcome.Rejected(RejectReason.FORM_OUT_OF_SUBSET, "$rule: $detail")

    /**
     * Returns Nothing so callers can use it after `?:` and as a `when` branch.
     */
    private fun outOfSubset(rule: SupportedSubset, detail: String): Nothing {
        throw OutOfSubsetException(rule, detail)
    }

    /** Обрывает разбор посреди дерева; [locate] превращает его в отказ формы. */
    private class OutOfSubsetException(rule: SupportedSubset, detail: String) :
        RuntimeException("$rule: $detail")

    /**
     * Only mihomo has a source key; the JSON dialects never degrade here. Any value under the key
     * counts, even an empty one, since `key:` composes to a scalar node.
     */
    private fun externalSourceDegradation(root: MappingNode, dialect: ConfigDialect): LocateOutcome? {
        val sourceKey = when (dialect) {
            ConfigDialect.MIHOMO_YAML -> "proxy-providers"
            ConfigDialect.XRAY_JSON, ConfigDialect.SINGBOX_JSON -> null
        } ?: return null
        val has = root.child(sourceKey) != null
        if (!has) return null
        return LocateOutcome.Degraded(
            DegradeReason.ENDPOINTS_OUTSIDE_DOCUMENT,
            "документ объявляет источник узлов вне себя: $sourceKey",
        )
    }

    /**
     * Unlike the JSON dialects, a non-mapping proxies entry rejects the whole document instead of
     * being skipped.
     */
    private fun locateMihomo(root: MappingNode, document: Doc): List<LocatedEndpoint> {
        val proxies = (root.child("proxies") as? SequenceNode)?.value.orEmpty()
            .map { it as? MappingNode ?: outOfSubset(SupportedSubset.PROXY_IS_MAPPING, "элемент proxies — не отображение") }
        if (proxies.isEmpty()) return emptyList()

        // Proxies without a name map to ""; with repeated names the later proxy wins. The map
        // serves only for membership tests.
        val byName = proxies.associateBy { it.text("name") ?: "" }

        val chained = mutableSetOf<String>()
        val alternatives = mutableMapOf<String, String>()
        // Every dialer-proxy value joins the chained set, whether or not it names a proxy of the
        // document.
        for (proxy in proxies) if (proxy.text("dialer-proxy") != null) chained.add(proxy.text("dialer-proxy")!!)
        for (group in (root.child("proxy-groups") as? SequenceNode)?.value.orEmpty()) {
            val map = group as? MappingNode ?: continue
            val groupName = map.text("name") ?: continue
            // Members keep only scalar names that are neither built-in targets nor unknown
            // proxies.
            val members = (map.child("proxies") as? SequenceNode)?.value.orEmpty()
                .mapNotNull { (it as? ScalarNode)?.value }
                .filterNot { it in BUILTIN_NODES }
                .filter { it in byName }
            // Relay members become chain members. A proxy in several selection groups keeps the
            // name of the last group read.
            when (map.text("type")) {
                "relay" -> chained.addAll(members)
                in MIHOMO_SELECTION_GROUP_TYPES -> if (members.size >= 2)
                    for (member in members) alternatives[member] = groupName
            }
        }

        val out = mutableListOf<LocatedEndpoint>()
        for (proxy in proxies) {
            val name = proxy.text("name") ?: ""
            // Proxies without a scalar server are skipped here but still counted in proxies.size,
            // which role uses for the sole-endpoint test.
            val server = proxy.scalar("server") ?: continue
            val host = server.value
            out += LocatedEndpoint(
                name,
                host,
                valueRange(document, server),
                role(name, proxies.size, chained, alternatives),
                alternatives[name],
                mihomoDerived(document, proxy),
            )
        }
        return out
    }

    private fun mihomoDerived(document: Doc, proxy: MappingNode): List<DerivedSite> {
        val sites = mutableListOf<DerivedSite>()
        val type = proxy.text("type").orEmpty()
        // Key that carries the TLS server name for each proxy type; other types get no handshake
        // site.
        val handshakeKey = when (type) {
            "trojan", "tuic", "hysteria2" -> "sni"
            "vless", "vmess" -> "servername"
            "trusttunnel" -> "sni"
            else -> null
        }
        // `||` short-circuits, so tlsFlag, and its rejection of odd values, runs only for types
        // that do not imply TLS.
        val tls = type in TLS_IMPLIED_TYPES || tlsFlag(proxy)
        if (handshakeKey != null && tls) {
            // A missing key becomes a new line `sni: %HOST%` (or `servername:`) inserted into the
            // proxy mapping.
            sites += scalarSite(document, proxy, handshakeKey) {
                blockInsert(document, proxy, "$handshakeKey: $HOST_PLACEHOLDER", handshakeKey)
            }
        }
        // Always KEEP, whatever the value, so its text is left as found.
        proxy.scalar("name-cert-verify")?.let {
            sites += DerivedSite("name-cert-verify", DerivedSiteKind.KEEP, valueRange(document, it))
        }
        // With ws but no ws-opts mapping the site is IMPOSSIBLE and the method returns at once.
        if (proxy.text("network") == "ws") {
            val wsOpts = proxy.child("ws-opts") as? MappingNode
                ?: return sites + DerivedSite("ws-opts.headers.Host", DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
            val headers = wsOpts.child("headers") as? MappingNode
            val host = headers?.scalar("Host")
            // Non-empty Host is kept, empty Host is filled, a headers mapping without Host gets
            // one line inserted, and without headers the whole block is inserted. With ws-opts
            // keys at column 4, the inserted text is four spaces, `headers:`, a newline, six
            // spaces, `Host: %HOST%` and a final newline.
            sites += when {
                host != null && host.value.isNotEmpty() ->
                    DerivedSite("ws-opts.headers.Host", DerivedSiteKind.KEEP, valueRange(document, host))
                host != null ->
                    DerivedSite("ws-opts.headers.Host", DerivedSiteKind.FILL, valueRange(document, host), HOST_PLACEHOLDER)
                headers != null ->
                    blockInsert(document, headers, "Host: $HOST_PLACEHOLDER", "ws-opts.headers.Host")
                // headers нет — вставляется вся цепочка целиком.
                else -> blockInsert(document, wsOpts, "headers:\n%INDENT2%Host: $HOST_PLACEHOLDER", "ws-opts.headers.Host")
            }
        }
        return sites
    }

    /**
     * Absent means false. `tls: "true"` carries Tag.STR and is rejected rather than read as true,
     * as is any non-scalar value.
     */
    private fun tlsFlag(proxy: MappingNode): Boolean {
        val value = proxy.child("tls") ?: return false
        val scalar = value as? ScalarNode
            ?: outOfSubset(SupportedSubset.BOOLEAN_FLAG_IS_RESOLVED, "значение tls не является скаляром")
        // Значение, которое разбор не разрешил в булево (например, кавычечное), вне формы.
        if (scalar.tag != Tag.BOOL) {
            outOfSubset(SupportedSubset.BOOLEAN_FLAG_IS_RESOLVED, "значение tls «${scalar.value}» разбор не разрешил в булево (тег ${scalar.tag})")
        }
        return when (scalar.value.lowercase()) {
            in YAML11_TRUE -> true
            in YAML11_FALSE -> false
            else -> outOfSubset(
                SupportedSubset.BOOLEAN_FLAG_IS_RESOLVED,
                "написание булева tls «${scalar.value}» не разобрано в истину или ложь",
            )
        }
    }

    /**
     * Non-mapping outbounds are dropped silently here, unlike mihomo proxies.
     */
    private fun locateXray(root: MappingNode, document: Doc): List<LocatedEndpoint> {
        val outbounds = (root.child("outbounds") as? SequenceNode)?.value.orEmpty()
            .mapNotNull { it as? MappingNode }
        if (outbounds.isEmpty()) return emptyList()

        val tags = outbounds.mapNotNull { it.text("tag") }.toSet()
        // An outbound named by another's proxySettings.tag becomes a chain member, but only when
        // that tag exists.
        val chained = outbounds.mapNotNull { (it.child("proxySettings") as? MappingNode)?.text("tag") }
            .filter { it in tags }.toMutableSet()

        val alternatives = mutableMapOf<String, String>()
        // Balancer selector entries are matched as exact existing tags; at least two are needed to
        // form alternatives.
        for (balancer in (((root.child("routing") as? MappingNode)?.child("balancers") as? SequenceNode)?.value).orEmpty()) {
            val map = balancer as? MappingNode ?: continue
            val balancerTag = map.text("tag") ?: continue
            val members = (map.child("selector") as? SequenceNode)?.value.orEmpty()
                .mapNotNull { (it as? ScalarNode)?.value }.filter { it in tags }
            if (members.size >= 2) for (member in members) alternatives[member] = balancerTag
        }

        val out = mutableListOf<LocatedEndpoint>()
        for (outbound in outbounds) {
            val tag = outbound.text("tag") ?: ""
            val settings = outbound.child("settings") as? MappingNode
            val addresses = mutableListOf<ScalarNode>()
            // Addresses under both vnext and servers are gathered; each becomes its own endpoint
            // with the same tag.
            for (container in listOf("vnext", "servers")) {
                for (entry in (settings?.child(container) as? SequenceNode)?.value.orEmpty()) {
                    (entry as? MappingNode)?.scalar("address")?.let { addresses += it }
                }
            }
            // peers.endpoint несёт `host:port`: в диапазон адреса идёт только часть до порта.
            val peers = (settings?.child("peers") as? SequenceNode)?.value.orEmpty()
                .mapNotNull { (it as? MappingNode)?.scalar("endpoint") }
            // Outbounds with no address and no peer endpoint yield nothing, and their derived
            // sites are never computed.
            if (addresses.isEmpty() && peers.isEmpty()) continue

            val derived = xrayDerived(document, outbound)
            // The count for the sole-endpoint test takes outbounds whose settings merely have a
            // vnext, servers or peers key, even when they hold no address.
            val endpointRole = role(tag, outbounds.count { it.hasXrayAddress() }, chained, alternatives)
            for (address in addresses) {
                out += LocatedEndpoint(
                    tag,
                    address.value,
                    valueRange(document, address),
                    endpointRole,
                    alternatives[tag],
                    derived,
                )
            }
            // Peer endpoints pass true as the extra final argument, which address entries omit,
            // and their range covers only the host part.
            for (peer in peers) {
                val (range, host) = hostPartOfEndpointScalar(document, peer)
                out += LocatedEndpoint(
                    tag,
                    host,
                    range,
                    endpointRole,
                    alternatives[tag],
                    derived,
                    true,
                )
            }
        }
        return out
    }

    /**
     * Tests for the presence of a key, not for any address inside it.
     */
    private fun MappingNode.hasXrayAddress(): Boolean {
        val settings = child("settings") as? MappingNode ?: return false
        return listOf("vnext", "servers", "peers").any { settings.child(it) != null }
    }

    /**
     * Without a streamSettings mapping the outbound has no derived sites.
     */
    private fun xrayDerived(document: Doc, outbound: MappingNode): List<DerivedSite> {
        val stream = outbound.child("streamSettings") as? MappingNode ?: return emptyList()
        val sites = mutableListOf<DerivedSite>()

        // Only tls and reality name a settings object with serverName; a missing object gives an
        // IMPOSSIBLE site.
        val handshakeField = when (stream.text("security")) {
            "tls" -> "tlsSettings"
            "reality" -> "realitySettings"
            else -> null
        }
        if (handshakeField != null) {
            val settings = (stream.child(handshakeField) as? MappingNode)
            sites += if (settings == null) {
                DerivedSite("$handshakeField.serverName", DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
            } else {
                jsonScalarSite(document, settings, "serverName", "$handshakeField.serverName")
            }
        }

        when (stream.text("network")) {
            "ws" -> {
                val ws = stream.child("wsSettings") as? MappingNode
                val headers = ws?.child("headers") as? MappingNode
                sites += when {
                    ws == null -> DerivedSite("wsSettings.headers.Host", DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
                    // A wsSettings without headers gets a whole headers object holding Host
                    // inserted into it.
                    headers == null -> jsonInsertIntoMapping(document, ws, "\"headers\": { \"Host\": \"$HOST_PLACEHOLDER\" }", "wsSettings.headers.Host")
                    else -> jsonScalarSite(document, headers, "Host", "wsSettings.headers.Host")
                }
            }
            "grpc" -> {
                val grpc = stream.child("grpcSettings") as? MappingNode
                sites += if (grpc == null) DerivedSite("grpcSettings.authority", DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
                else jsonScalarSite(document, grpc, "authority", "grpcSettings.authority")
            }
            // `host` в xhttpSettings скалярный.
            "xhttp", "splithttp", "xhttpupgrade" -> {
                val xhttp = stream.child("xhttpSettings") as? MappingNode
                sites += if (xhttp == null) DerivedSite("xhttpSettings.host", DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
                else jsonScalarSite(document, xhttp, "host", "xhttpSettings.host")
            }
            // `host` у HTTP/2 — массив, а не скаляр.
            "h2", "http" -> {
                val http = stream.child("httpSettings") as? MappingNode
                // httpSettings may be null; jsonHostArraySite turns that into an IMPOSSIBLE site.
                sites += jsonHostArraySite(document, http, "httpSettings.host")
            }
        }
        return sites
    }

    private fun locateSingbox(root: MappingNode, document: Doc): List<LocatedEndpoint> {
        val outbounds = (root.child("outbounds") as? SequenceNode)?.value.orEmpty()
            .mapNotNull { it as? MappingNode }
        if (outbounds.isEmpty()) return emptyList()

        val tags = outbounds.mapNotNull { it.text("tag") }.toSet()
        val chained = outbounds.mapNotNull { it.text("detour") }.filter { it in tags }.toMutableSet()

        val alternatives = mutableMapOf<String, String>()
        for (outbound in outbounds) {
            if (outbound.text("type") !in SINGBOX_SELECTION_TYPES) continue
            val groupTag = outbound.text("tag") ?: continue
            val members = (outbound.child("outbounds") as? SequenceNode)?.value.orEmpty()
                .mapNotNull { (it as? ScalarNode)?.value }
                .filterNot { it in BUILTIN_NODES }.filter { it in tags }
            if (members.size >= 2) for (member in members) alternatives[member] = groupTag
        }

        // Only outbounds with a scalar server become endpoints, and only they count toward the
        // sole-endpoint test, unlike the mihomo count.
        val withServer = outbounds.filter { it.scalar("server") != null }
        return withServer.map { outbound ->
            val tag = outbound.text("tag") ?: ""
            // Cannot be null: withServer kept only outbounds whose server is a scalar.
            val server = outbound.scalar("server")!!
            LocatedEndpoint(
                tag,
                server.value,
                valueRange(document, server),
                role(tag, withServer.size, chained, alternatives),
                alternatives[tag],
                singboxDerived(document, outbound),
            )
        }
    }

    private fun singboxDerived(document: Doc, outbound: MappingNode): List<DerivedSite> {
        val sites = mutableListOf<DerivedSite>()
        val tls = outbound.child("tls") as? MappingNode
        // Compares scalar text, so both `true` and `"true"` enable it.
        if (tls != null && tls.text("enabled") == "true") {
            sites += jsonScalarSite(document, tls, "server_name", "tls.server_name")
        }
        val transport = outbound.child("transport") as? MappingNode ?: return sites
        // ws and http get a site, xhttp is always IMPOSSIBLE, and any other transport type adds
        // nothing.
        when (transport.text("type")) {
            "ws" -> sites += (transport.child("headers") as? MappingNode).let {
                if (it == null) {
                    jsonInsertIntoMapping(document, transport, "\"headers\": { \"Host\": \"$HOST_PLACEHOLDER\" }", "transport.headers.Host")
                } else {
                    jsonScalarSite(document, it, "Host", "transport.headers.Host")
                }
            }
            // `host` здесь — массив.
            "http" -> sites += jsonHostArraySite(document, transport, "transport.host")
            "xhttp" -> sites += DerivedSite("transport.host", DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
        }
        return sites
    }

    // --- общее ---

    private fun role(tag: String, endpoints: Int, chained: Set<String>, alternatives: Map<String, String>): EndpointRole = when {
        // Checks run in priority order: a "conn-2" tag that is also chained is still PARALLEL, and
        // an alternative member is sole only if it is neither.
        tag.matches(PARALLEL_TAG) -> EndpointRole.PARALLEL
        tag in chained -> EndpointRole.CHAIN_MEMBER
        tag in alternatives -> EndpointRole.ALT_MEMBER
        endpoints == 1 -> EndpointRole.REQUIRED_SOLE
        else -> EndpointRole.REQUIRED_UNCLASSIFIED
    }

    /**
     * Диапазон значения в тексте документа, без кавычек кавычечного скаляра.
     *
     * Текст по диапазону обязан совпасть со значением скаляра — иначе позиция не однозначна.
     */
    private fun valueRange(document: Doc, node: ScalarNode): TextRange {
        // Marks of a quoted scalar include the quotes, so both ends move inward by one; for
        // `server: "a.b"` the range covers only a.b.
        var start = document.toUtf16(node.startMark.index)
        var end = document.toUtf16(node.endMark.index)
        if (node.scalarStyle == DumperOptions.ScalarStyle.SINGLE_QUOTED
            || node.scalarStyle == DumperOptions.ScalarStyle.DOUBLE_QUOTED
        ) {
            start += 1
            end -= 1
        }
        // A range past the end or with crossed bounds cannot be edited.
        if (start > end || end > document.length) {
            outOfSubset(SupportedSubset.SCALAR_POSITION_IS_EXACT, "диапазон значения вышел за пределы документа")
        }
        val span = document.substring(start, end)
        if (span != node.value) {
            outOfSubset(SupportedSubset.SCALAR_POSITION_IS_EXACT, "текст по диапазону не совпал со значением скаляра — форма записи не даёт однозначной позиции")
        }
        return TextRange(start, end)
    }

    /** Хост из значения `host:port` или `[v6]:port` вместе с его диапазоном. */
    private fun hostPartOfEndpointScalar(document: Doc, node: ScalarNode): Pair<TextRange, String> {
        // The range is exact raw text equal to the value, so the host length can be added to its
        // start directly.
        val range = valueRange(document, node)
        val value = node.value
        // Bracketed form keeps the brackets: "[::1]:51820" cuts at 5 and gives "[::1]". Otherwise
        // the last colon splits: "host.example:443" cuts at 12 and gives "host.example".
        val cut = if (value.startsWith("[")) {
            val close = value.indexOf(']')
            if (close < 0) {
                outOfSubset(SupportedSubset.ENDPOINT_HOST_PORT, "незакрытая скобка IPv6")
            }
            close + 1
        } else {
            val colon = value.lastIndexOf(':')
            if (colon < 0) {
                outOfSubset(SupportedSubset.ENDPOINT_HOST_PORT, "в значении endpoint нет порта")
            }
            colon
        }
        return TextRange(range.start, range.start + cut) to value.take(cut)
    }

    /**
     * Present and empty, as `sni:` composes to "", means FILL with the placeholder; present and
     * non-empty means KEEP; only an absent key calls the supplied fallback.
     */
    private fun scalarSite(document: Doc, owner: MappingNode, key: String, absent: () -> DerivedSite): DerivedSite {
        val node = owner.scalar(key) ?: return absent()
        val range = valueRange(document, node)
        return if (node.value.isEmpty()) {
            DerivedSite(key, DerivedSiteKind.FILL, range, HOST_PLACEHOLDER)
        } else {
            DerivedSite(key, DerivedSiteKind.KEEP, range)
        }
    }

    /**
     * JSON counterpart of scalarSite: a missing key becomes a MATERIALIZE insertion of `"key":
     * "%HOST%"` into the owner object.
     */
    private fun jsonScalarSite(document: Doc, owner: MappingNode, key: String, field: String): DerivedSite {
        val node = owner.scalar(key)
            ?: return jsonInsertIntoMapping(document, owner, "\"$key\": \"$HOST_PLACEHOLDER\"", field)
        val range = valueRange(document, node)
        return if (node.value.isEmpty()) {
            DerivedSite(field, DerivedSiteKind.FILL, range, HOST_PLACEHOLDER)
        } else {
            DerivedSite(field, DerivedSiteKind.KEEP, range)
        }
    }

    /**
     * host absent or not an array leads to inserting a new host array holding the placeholder.
     */
    private fun jsonHostArraySite(document: Doc, owner: MappingNode?, field: String): DerivedSite {
        if (owner == null) return DerivedSite(field, DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
        val hosts = owner.child("host") as? SequenceNode
            ?: return jsonInsertIntoMapping(document, owner, "\"host\": [\"$HOST_PLACEHOLDER\"]", field)
        val first = hosts.value.firstOrNull() as? ScalarNode
        // Only the first element is kept; any others are not reported.
        if (first != null) {
            return DerivedSite(field, DerivedSiteKind.KEEP, valueRange(document, first))
        }
        // Сразу за открывающей скобкой массива.
        val at = document.toUtf16(hosts.startMark.index) + 1
        return DerivedSite(field, DerivedSiteKind.FILL, TextRange(at, at), "\"$HOST_PLACEHOLDER\"")
    }

    /** Вставка члена в JSON-объект: за последним значением через запятую или сразу за `{`. */
    private fun jsonInsertIntoMapping(document: Doc, owner: MappingNode, member: String, field: String): DerivedSite {
        // For `{"a": 1}`, the last value ends just after 1, so `, "serverName": "%HOST%"` lands
        // before the `}`; an empty object receives the member just after `{`.
        val last = owner.value.lastOrNull()
        val (at, text) = if (last == null) {
            document.toUtf16(owner.startMark.index) + 1 to member
        } else {
            document.toUtf16(last.valueNode.endMark.index) to ", $member"
        }
        return DerivedSite(field, DerivedSiteKind.MATERIALIZE, TextRange(at, at), text)
    }

    /**
     * Вставка строки в блочное отображение: после строки его последнего значения, с отступом
     * первого ключа. `%INDENT2%` в шаблоне — отступ на уровень глубже.
     */
    private fun blockInsert(document: Doc, owner: MappingNode, template: String, field: String): DerivedSite {
        // A flow mapping cannot take an inserted line.
        if (owner.flowStyle == DumperOptions.FlowStyle.FLOW) {
            return DerivedSite(field, DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
        }
        // The first key sets the indent, so an empty mapping or a non-scalar first key gives
        // IMPOSSIBLE.
        val firstKey = owner.value.firstOrNull()?.keyNode as? ScalarNode
        val startMark = firstKey?.startMark
            ?: return DerivedSite(field, DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
        val column = startMark.column
        // Insertion point is the start of the line after the last leaf; a document ending without
        // a newline there gives IMPOSSIBLE.
        val lineEnd = document.indexOf('\n', document.toUtf16(lastLeaf(owner).endMark.index))
        if (lineEnd < 0) {
            return DerivedSite(field, DerivedSiteKind.IMPOSSIBLE, TextRange(0, 0))
        }
        val at = lineEnd + 1
        val indent = " ".repeat(column)
        // %INDENT2% becomes the owner indent plus two spaces, one level deeper.
        val body = template.replace("%INDENT2%", "$indent  ")
        return DerivedSite(field, DerivedSiteKind.MATERIALIZE, TextRange(at, at), indent + body + "\n")
    }

    /** Последний узел блочной коллекции, чья конечная метка стоит на строке самого значения. */
    private fun lastLeaf(node: Node): Node {
        // Descends through the last value or item of non-empty block collections; a flow
        // collection or scalar stops the descent and is returned as is.
        var current = node
        while (true) {
            current = when {
                current is MappingNode && current.flowStyle != DumperOptions.FlowStyle.FLOW && current.value.isNotEmpty() ->
                    current.value.last().valueNode
                current is SequenceNode && current.flowStyle != DumperOptions.FlowStyle.FLOW && current.value.isNotEmpty() ->
                    current.value.last()
                else -> return current
            }
        }
    }

    /**
     * First matching key only; structuralRejection has already refused repeated keys.
     */
    private fun MappingNode.entry(key: String): NodeTuple? =
        value.firstOrNull { (it.keyNode as? ScalarNode)?.value == key }

    private fun MappingNode.child(key: String): Node? = entry(key)?.valueNode

    private fun MappingNode.scalar(key: String): ScalarNode? = child(key) as? ScalarNode

    /**
     * A key with an empty value gives "" rather than null, because it composes to a scalar.
     */
    private fun MappingNode.text(key: String): String? = scalar(key)?.value
}

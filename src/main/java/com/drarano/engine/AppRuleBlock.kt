package com.drarano.engine

import android.util.Log
import com.drarano.RussianWhitelist
import com.drarano.SiteRule
import com.drarano.db.Engine
import com.drarano.db.profile.ActionType
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileAction
import com.drarano.db.profile.ProfileWithActions
import com.drarano.db.profile.TargetType
import com.drarano.engine.raw.InsertionSet
import com.drarano.engine.raw.RawDocumentShape
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Эмиттер блока правил, общий для выбора правил xray и sing-box. */
internal object AppRuleBlock {

    private const val TAG = "AppRuleBlock"

    /** Строка catch-all шаблона Xray: весь TCP/UDP-трафик через туннель. */
    const val XRAY_TEMPLATE_CATCH_ALL = "    { \"type\": \"field\", \"network\": \"tcp,udp\", \"outboundTag\": \"proxy\" }"

    /** Тег исходящего соединения в сгенерированном JSON: [Target.Tunnel] -> `proxy`,
     * [Target.Direct] -> `direct`, [Target.Block] -> `block`, [Target.Conn] -> тег соединения. */
    fun builtTag(target: Target): String = when (target) {
        Target.Tunnel -> "proxy"
        Target.Direct -> "direct"
        Target.Block -> "block"
        is Target.Conn -> ParallelOutbounds.connTag(target.connectionId)
    }

    /** Цель действия профиля в общем [Target]: `proxy` с заданным соединением — [Target.Conn],
     * без него — [Target.Tunnel], `bypass` — [Target.Direct], `block` — [Target.Block]. */
    fun targetOf(action: ProfileAction): Target = when (action.action) {
        // A proxy action without a connection goes to the shared tunnel tag.
        ActionType.PROXY -> action.proxyConnectionId?.let { Target.Conn(it) } ?: Target.Tunnel
        ActionType.BYPASS -> Target.Direct
        ActionType.BLOCK -> Target.Block
    }

    /** Цель правила в общей модели. */
    sealed interface Target {
        data object Tunnel : Target
        data object Direct : Target
        data object Block : Target
        data class Conn(val connectionId: Long) : Target
    }

    /** Способ экранирования значения при рендеринге под шаблоном двигателя. */
    enum class Escape { QUOTES, QUOTES_AND_NEWLINES, VERBATIM }

    /** Форма записи значений клавиши в JSON. */
    enum class Form { ARRAY, STRING, LITERAL }

    /** Значение правила, ещё не экранированное под конкретный шаблон двигателя. */
    data class Value(val raw: String, val escape: Escape)

    /**
     * Значения одной клавиши правила; [form] задаёт, как [values] записываются в JSON
     * (`rule_set` у sing-box пишется строкой, а не массивом).
     */
    data class Member(
        val key: String,
        val values: List<Value>,
        val form: Form = Form.ARRAY,
    )

    /**
     * Строка шаблона: один классификатор с упорядоченным набором клавиш [members] и целью
     * [target]. [action] — индекс исходного действия профиля; общие правила несут -1.
     */
    data class Rule(
        val kind: Kind,
        val members: List<Member>,
        val target: Target,
        val action: Int = -1,
    ) {
        /**
         * Throws unless the rule has exactly one member, so only single-key rules may reach the
         * Xray renderers. The two-key sing-box force-direct rule must go through the member-based
         * sing-box code.
         */
        val key: String get() = members.single().key
        val values: List<Value> get() = members.single().values

        /** Однопольное правило: один классификатор, один набор значений. */
        constructor(
            kind: Kind, key: String, values: List<Value>, target: Target, action: Int = -1,
        ) : this(kind, listOf(Member(key, values)), target, action)
    }

    /** Позиция строки в шаблоне; от неё зависит разметка. */
    enum class Kind {
        /** Строка действия профиля. */
        PROFILE_SPECIFIC,
        /** Исключение из списка сайтов. */
        SITES,
        /** Принудительно через туннель. */
        FORCE_PROXY,
        /** Частные сети — в обход. */
        LAN,
        /** IPv6-блок. */
        IPV6_BLOCK,
        /** Обход трафика РФ. */
        RU_BYPASS,
        /** Строка действия профиля `*`; пишется в самом конце списка правил. */
        PROFILE_CATCH_ALL,
    }

    // ============================================================================
    // Xray.
    // ============================================================================

    /** Правила Xray: строки действий профиля либо простые исключения сайтов, затем
     * принудительный прокси, [lanBypass], IPv6-блок, [ruBypass] и в конце catch-all профиля. */
    fun xray(
        profile: ProfileWithActions?,
        sitesProxy: Set<String>,
        sitesDirect: Set<String>,
        ruBypass: Boolean,
        lanBypass: Boolean,
    ): List<Rule> {
        val out = mutableListOf<Rule>()
        val profileRules = profile?.let { xrayProfile(it) }.orEmpty()
        // С профилем идут его адресные строки, без профиля — простые исключения сайтов.
        if (profile != null) {
            out.addAll(profileRules.filter { it.kind == Kind.PROFILE_SPECIFIC })
        } else {
            out.addAll(xraySites(sitesProxy, sitesDirect))
        }
        // Принудительный прокси для доменов, которые иначе ушли бы в обход РФ.
        val force = RussianWhitelist.FORCE_PROXY_DOMAINS
        // Added only with the RU bypass, and ahead of it, so these domains reach the tunnel before
        // the RU geosite and suffix rules below could send them direct.
        if (ruBypass && force.isNotEmpty()) {
            out.add(Rule(Kind.FORCE_PROXY, "domain", force.map { Value("domain:$it", Escape.VERBATIM) }, Target.Tunnel))
        }
        if (lanBypass) {
            out.add(Rule(Kind.LAN, "ip", listOf(Value("geoip:private", Escape.VERBATIM)), Target.Direct))
        }
        // This rule is added regardless of the flags. It comes after the LAN rule, so private
        // addresses that rule matches go direct before any IPv6 block.
        out.add(Rule(Kind.IPV6_BLOCK, "ip", listOf(Value("::/0", Escape.VERBATIM)), Target.Block))
        if (ruBypass) {
            out.add(Rule(Kind.RU_BYPASS, "ip", listOf(Value("geoip:ru", Escape.VERBATIM)), Target.Direct))
            out.add(Rule(Kind.RU_BYPASS, "domain", listOf(Value("geosite:category-ru", Escape.VERBATIM)), Target.Direct))
            out.add(Rule(Kind.RU_BYPASS, "domain", listOf(".ru", ".su", ".xn--p1ai").map { Value("suffix:$it", Escape.VERBATIM) }, Target.Direct))
            val forceDirect = RussianWhitelist.FORCE_DIRECT_DOMAINS
            if (forceDirect.isNotEmpty()) {
                out.add(Rule(Kind.RU_BYPASS, "domain", forceDirect.map { Value("domain:$it", Escape.VERBATIM) }, Target.Direct))
            }
        }
        // Строка `*` профиля ловит всё оставшееся, поэтому идёт последней.
        if (profile != null) out.addAll(profileRules.filter { it.kind == Kind.PROFILE_CATCH_ALL })
        return out
    }

    /** Строки Xray для действий одного профиля. Цели становятся domain/full/keyword/regexp и
     * IP-строками; цель `*` даёт пару catch-all строк IP и domain regexp. */
    fun xrayProfile(profile: ProfileWithActions): List<Rule> {
        val out = mutableListOf<Rule>()
        profile.actions.forEachIndexed { index, actionWithTargets ->
            val target = targetOf(actionWithTargets.action)
            val domain = mutableListOf<Value>(); val ip = mutableListOf<Value>()
            for (t in actionWithTargets.targets) when (t.targetType) {
                TargetType.SUFFIX -> domain.add(Value("domain:${t.value}", Escape.QUOTES))
                TargetType.FULL -> domain.add(Value("full:${t.value}", Escape.QUOTES))
                TargetType.KEYWORD -> domain.add(Value("keyword:${t.value}", Escape.QUOTES))
                TargetType.REGEX -> domain.add(Value("regexp:${t.value}", Escape.QUOTES))
                TargetType.CIDR -> ip.add(Value(t.value, Escape.QUOTES))
                TargetType.GEO -> {
                    // GEO-цель без поддерживаемого тега пропускается с предупреждением;
                    // остальные цели профиля рендерятся как обычно.
                    val tag = ProfileRuleEmitter.xrayGeoTagFor(t.value, t.geoSource, t.geoKind)
                    if (tag == null) Log.w(
                        TAG, "Skipping unsupported GEO target: source=${t.geoSource} category=${t.value}",
                    ) else if (tag.startsWith("geoip:")) ip.add(Value(tag, Escape.VERBATIM))
                    else domain.add(Value(tag, Escape.VERBATIM))
                }
                // ALL обрабатывается ниже как catch-all; прочие типы строк соответствия не дают.
                else -> {}
            }
            // Domain and IP values go into separate rules because conditions within one Xray field
            // rule must all match. A combined rule would need both a domain hit and an IP hit.
            if (domain.isNotEmpty()) out.add(Rule(Kind.PROFILE_SPECIFIC, "domain", domain, target, index))
            if (ip.isNotEmpty()) out.add(Rule(Kind.PROFILE_SPECIFIC, "ip", ip, target, index))
            if (actionWithTargets.targets.any { it.targetType == TargetType.ALL }) {
                // Любой адрес — и IP, и доменное имя — попадает в цель действия.
                out.add(Rule(Kind.PROFILE_CATCH_ALL, "ip", listOf(Value("0.0.0.0/0", Escape.VERBATIM), Value("::/0", Escape.VERBATIM)), target, index))
                out.add(Rule(Kind.PROFILE_CATCH_ALL, "domain", listOf(Value("regexp:.*", Escape.VERBATIM)), target, index))
            }
        }
        return out
    }

    /** Простые правила Xray, разделенные по целям после нормализации [SiteRule]. */
    fun xraySites(sitesProxy: Set<String>, sitesDirect: Set<String>): List<Rule> {
        val out = mutableListOf<Rule>()
        // Proxy sites are emitted before direct sites, so a site present in both sets matches the
        // tunnel rule first.
        for ((sites, target) in listOf(sitesProxy to Target.Tunnel, sitesDirect to Target.Direct)) {
            val domain = mutableListOf<Value>()
            val ip = mutableListOf<Value>()
            for (enc in sites) {
                // An entry that does not decode is skipped without a log.
                when (val r = SiteRule.decode(enc) ?: continue) {
                    is SiteRule.Suffix -> domain.add(Value("domain:${r.value}", Escape.QUOTES_AND_NEWLINES))
                    is SiteRule.Full -> domain.add(Value("full:${r.value}", Escape.QUOTES_AND_NEWLINES))
                    is SiteRule.Keyword -> domain.add(Value("keyword:${r.value}", Escape.QUOTES_AND_NEWLINES))
                    is SiteRule.Regex -> domain.add(Value("regexp:${r.value}", Escape.QUOTES_AND_NEWLINES))
                    is SiteRule.Cidr -> {
                        val cidr = when {
                            r.value.contains('/') -> r.value
                            r.value.contains(':') -> "${r.value}/128"
                            else -> "${r.value}/32"
                        }
                        ip.add(Value(cidr, Escape.QUOTES_AND_NEWLINES))
                    }
                }
            }
            if (domain.isNotEmpty()) out.add(Rule(Kind.SITES, "domain", domain, target))
            if (ip.isNotEmpty()) out.add(Rule(Kind.SITES, "ip", ip, target))
        }
        return out
    }

    /** Рендерит набор правил в текст шаблона Xray с тегами из [resolve]. Строки профиля пишутся
     * компактно, каждая на своей строке; прочие — с отступом, зависящим от [Kind]. */
    fun renderXrayTemplate(rules: List<Rule>, resolve: (Target) -> String = { builtTag(it) }): String =
        buildString {
            for (r in rules) {
                val tag = resolve(r.target)
                when (r.kind) {
                    // Profile rows are written compactly, one per line, each ending with a comma.
                    Kind.PROFILE_SPECIFIC, Kind.PROFILE_CATCH_ALL ->
                        append("""{"type":"field","outboundTag":"$tag","${r.key}":[""")
                            .append(r.values.joinToString(",") { "\"${templateText(it)}\"" })
                            .append("]},").append('\n')
                    else -> {
                        val (indent, tail) = when (r.kind) {
                            // SITES and FORCE_PROXY rows end with a newline, LAN has neither, and
                            // the rest start on a new line. Every row keeps a trailing comma.
                            Kind.SITES, Kind.FORCE_PROXY -> "    " to "\n"
                            Kind.LAN -> "    " to ""
                            else -> "\n    " to ""
                        }
                        append(indent)
                            .append("""{ "type": "field", "${r.key}": [""")
                            .append(r.values.joinToString(", ") { "\"${templateText(it)}\"" })
                            .append("""], "outboundTag": "$tag" },""").append(tail)
                    }
                }
            }
        }

    /** Добавляет набор правил в JSON-массив правил Xray с тегами из [resolve]; один объект
     * на правило. */
    fun appendXrayJson(target: JSONArray, rules: List<Rule>, resolve: (Target) -> String = { builtTag(it) }) {
        for (r in rules) target.put(JSONObject().apply {
            put("type", "field")
            // Relies on `r.key`, so each rule must have a single member.
            put(r.key, JSONArray().apply { r.values.forEach { put(it.raw) } })
            put("outboundTag", resolve(r.target))
        })
    }

    /** Текст значения для вставки в строку шаблона: VERBATIM проходит как есть; QUOTES
     * экранирует обратный слеш и кавычки; QUOTES_AND_NEWLINES дополнительно экранирует
     * перевод строки и возврат каретки. */
    private fun templateText(v: Value): String = when (v.escape) {
        Escape.VERBATIM -> v.raw
        // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added for
        // a quote would be doubled too: `a"b` must become `a\"b`, not `a\\"b`.
        Escape.QUOTES -> v.raw.replace("\\", "\\\\").replace("\"", "\\\"")
        Escape.QUOTES_AND_NEWLINES -> v.raw
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    // ============================================================================
    // sing-box.
    // ============================================================================

    /** Простые правила sing-box, разделенные по целям после нормализации [SiteRule]. */
    fun singboxSites(sitesProxy: Set<String>, sitesDirect: Set<String>): List<Rule> {
        val out = mutableListOf<Rule>()
        for ((sites, target) in listOf(sitesProxy to Target.Tunnel, sitesDirect to Target.Direct)) {
            val byKey = linkedMapOf<String, MutableList<Value>>()
            for (enc in sites) {
                val r = SiteRule.decode(enc) ?: continue
                val key = when (r) {
                    is SiteRule.Suffix -> "domain_suffix"
                    is SiteRule.Full -> "domain"
                    is SiteRule.Keyword -> "domain_keyword"
                    is SiteRule.Regex -> "domain_regex"
                    is SiteRule.Cidr -> "ip_cidr"
                }
                val value = when {
                    r !is SiteRule.Cidr || r.value.contains('/') -> r.value
                    r.value.contains(':') -> "${r.value}/128"
                    else -> "${r.value}/32"
                }
                byKey.getOrPut(key) { mutableListOf() }.add(Value(value, Escape.QUOTES_AND_NEWLINES))
            }
            for ((key, _) in SINGBOX_MATCHERS) {
                byKey[key]?.let { out.add(Rule(Kind.SITES, key, it, target)) }
            }
        }
        return out
    }

    /** Правила sing-box: строки действий профиля либо простые исключения сайтов, затем
     * [lanBypass], IPv6-блок, [ruBypass] и в конце catch-all профиля. */
    fun singbox(
        profile: ProfileWithActions?,
        sitesProxy: Set<String>,
        sitesDirect: Set<String>,
        ruBypass: Boolean,
        lanBypass: Boolean,
        ruGeoipSrsPath: String?,
        ruGeositeSrsPath: String?,
    ): List<Rule> {
        val out = mutableListOf<Rule>()
        val profileRules = profile?.let { singboxProfile(it) }.orEmpty()
        // С профилем идут его адресные строки, без профиля — простые исключения сайтов.
        if (profile != null) {
            out.addAll(profileRules.filter { it.kind == Kind.PROFILE_SPECIFIC })
        } else {
            out.addAll(singboxSites(sitesProxy, sitesDirect))
        }
        if (lanBypass) out.add(Rule(Kind.LAN, listOf(literal("ip_is_private", "true")), Target.Direct))
        out.add(Rule(Kind.IPV6_BLOCK, listOf(literal("ip_version", "6")), Target.Block))
        if (ruBypass) {
            // Наборы правил geo `ru` подключаются, только если задан путь к их файлу.
            if (ruGeoipSrsPath != null) out.add(Rule(Kind.RU_BYPASS, listOf(string("rule_set", "geoip-ru")), Target.Direct))
            if (ruGeositeSrsPath != null) out.add(Rule(Kind.RU_BYPASS, listOf(string("rule_set", "geosite-ru")), Target.Direct))
            out.add(Rule(Kind.RU_BYPASS, "domain_suffix", listOf(".ru", ".su", ".xn--p1ai").map { Value(it, Escape.VERBATIM) }, Target.Direct))
            // Одно правило с двумя клавишами: сам домен (`domain`) и его поддомены (`domain_suffix`).
            val forceDirect = RussianWhitelist.FORCE_DIRECT_DOMAINS
            // This rule has two members, so its `key` and `values` accessors throw. In sing-box,
            // `domain` and `domain_suffix` in one rule match if either matches.
            if (forceDirect.isNotEmpty()) out.add(
                Rule(
                    Kind.RU_BYPASS,
                    listOf(
                        Member("domain", forceDirect.map { Value(it, Escape.VERBATIM) }),
                        Member("domain_suffix", forceDirect.map { Value(".$it", Escape.VERBATIM) }),
                    ),
                    Target.Direct,
                ),
            )
        }
        if (profile != null) out.addAll(profileRules.filter { it.kind == Kind.PROFILE_CATCH_ALL })
        return out
    }

    /** Строки sing-box для действий одного профиля: по строке на каждую клавишу
     * классификатора, строки `rule_set` для GEO-целей и пара catch-all строк для цели `*`. */
    fun singboxProfile(profile: ProfileWithActions): List<Rule> {
        val out = mutableListOf<Rule>()
        profile.actions.forEachIndexed { index, actionWithTargets ->
            val target = targetOf(actionWithTargets.action)
            for ((key, type) in SINGBOX_MATCHERS) {
                // Each matcher key gets its own rule in SINGBOX_MATCHERS order. The action index
                // is kept so rows can be traced back to their profile action.
                val values = actionWithTargets.targets.filter { it.targetType == type }.map { Value(it.value, Escape.QUOTES) }
                if (values.isNotEmpty()) out.add(Rule(Kind.PROFILE_SPECIFIC, key, values, target, index))
            }
            // GEO-цель без поддерживаемого набора правил пропускается с предупреждением.
            for (t in actionWithTargets.targets) {
                // Only GEO targets are handled here; the other types are covered by the matcher
                // loop above.
                if (t.targetType != TargetType.GEO) continue
                val tag = ProfileRuleEmitter.singboxRuleSetFor(t.value, t.geoSource, t.geoKind)
                // An unsupported GEO target is logged and skipped, and the action's other rows are
                // still emitted.
                if (tag != null) out.add(Rule(Kind.PROFILE_SPECIFIC, listOf(string("rule_set", tag)), target, index))
                else Log.w(
                    TAG,
                    "Skipping unsupported GEO target: source=${t.geoSource} category=${t.value}",
                )
            }
            // Любой адрес — и IP, и доменное имя — попадает в цель действия.
            if (actionWithTargets.targets.any { it.targetType == TargetType.ALL }) {
                out.add(Rule(Kind.PROFILE_CATCH_ALL, "ip_cidr", listOf(Value("0.0.0.0/0", Escape.VERBATIM), Value("::/0", Escape.VERBATIM)), target, index))
                out.add(Rule(Kind.PROFILE_CATCH_ALL, "domain_regex", listOf(Value(".*", Escape.VERBATIM)), target, index))
            }
        }
        return out
    }

    /** Клавиши классификатора sing-box и соответствующие им типы целей, в порядке вывода. */
    private val SINGBOX_MATCHERS = listOf(
        "domain_suffix" to TargetType.SUFFIX,
        "domain" to TargetType.FULL,
        "domain_keyword" to TargetType.KEYWORD,
        "domain_regex" to TargetType.REGEX,
        "ip_cidr" to TargetType.CIDR,
    )

    private fun literal(key: String, raw: String) = Member(key, listOf(Value(raw, Escape.VERBATIM)), Form.LITERAL)

    private fun string(key: String, raw: String) = Member(key, listOf(Value(raw, Escape.VERBATIM)), Form.STRING)

    /** Текст значения клавиши в шаблоне: массив строк, одна строка или литерал как есть. */
    private fun memberValue(m: Member, separator: String): String = when (m.form) {
        // STRING and LITERAL members must hold exactly one value; `single()` throws otherwise.
        Form.ARRAY -> m.values.joinToString(separator, "[", "]") { "\"${templateText(it)}\"" }
        Form.STRING -> "\"${templateText(m.values.single())}\""
        // A literal is written without quotes, so "true" or "6" land in the template as a JSON
        // boolean or number.
        Form.LITERAL -> m.values.single().raw
    }

    private fun compactMembers(r: Rule): String =
        r.members.joinToString(",") { "\"${it.key}\":${memberValue(it, ",")}" }

    private fun spacedMembers(r: Rule): String =
        r.members.joinToString(", ") { "\"${it.key}\": ${memberValue(it, ", ")}" }

    /**
     * Рендерит правила в компактные строки sing-box с отступом, по правилу на строку;
     * каждая строка завершается запятой.
     */
    fun renderSingboxProfile(rules: List<Rule>, resolve: (Target) -> String = { builtTag(it) }): String =
        buildString {
            for (r in rules) {
                // Six-space indent for rows inside the sing-box rules array. Each row ends with a
                // comma.
                append("      {")
                append(compactMembers(r))
                append(",\"outbound\":\"")
                append(resolve(r.target))
                append("\"},")
                append('\n')
            }
        }

    /** Рендерит набор правил в текст шаблона sing-box с тегами из [resolve]; разметка строки
     * зависит от [Kind], а catch-all строки профиля пишутся в самом конце. */
    fun renderSingboxTemplate(
        rules: List<Rule>,
        resolve: (Target) -> String = { builtTag(it) },
    ): String = buildString {
        // Catch-all rows are pulled out wherever they sit in the input and written last, so the
        // input order of the rest decides the output order.
        val (catchAllRules, rest) = rules.partition { it.kind == Kind.PROFILE_CATCH_ALL }
        for (r in rest) {
            val tag = resolve(r.target)
            when (r.kind) {
                Kind.SITES ->
                    append("{ ").append(spacedMembers(r)).append(", \"outbound\": \"$tag\" },\n")
                Kind.LAN ->
                    append("{ ").append(spacedMembers(r)).append(", \"outbound\": \"$tag\" },")
                Kind.PROFILE_SPECIFIC ->
                    append(renderSingboxProfile(listOf(r), resolve))
                Kind.IPV6_BLOCK ->
                    append("\n      { ").append(spacedMembers(r)).append(", \"outbound\": \"$tag\" }")
                else -> append(",{").append(compactMembers(r)).append(",\"outbound\":\"$tag\"}")
            }
        }
        // Catch-all строки профиля дописываются после всех остальных, без завершающей запятой.
        val catchAll = renderSingboxProfile(catchAllRules, resolve).trimEnd().removeSuffix(",")
        if (catchAll.isNotEmpty()) append(",").append(catchAll)
    }

    /**
     * Поле `rule_set` конфигурации sing-box с локальными бинарными наборами правил из
     * [singboxRuleSets]; пустая строка, если наборов нет.
     */
    fun singboxRuleSetField(
        ruGeoipSrsPath: String?,
        ruGeositeSrsPath: String?,
        extraRuleSets: List<SingboxGeoExporter.RuleSet>,
    ): String {
        val decls = singboxRuleSets(ruGeoipSrsPath, ruGeositeSrsPath, extraRuleSets)
            .map { (tag, path) ->
                """{"tag":"${templateText(Value(tag, Escape.QUOTES))}","type":"local","format":"binary","path":"$path"}"""
            }
        // The leading comma lets this field be appended directly after a preceding field. With no
        // rule sets the result is empty and nothing is appended.
        return if (decls.isEmpty()) "" else ""","rule_set":[${decls.joinToString(",")}]"""
    }

    /**
     * Пары (тег, путь) наборов правил sing-box: `geoip-ru` и `geosite-ru`, если заданы их пути
     * и среди [extraRuleSets] нет набора с тем же тегом, затем все [extraRuleSets]. Обратные
     * слеши в путях заменяются прямыми.
     */
    fun singboxRuleSets(
        ruGeoipSrsPath: String?,
        ruGeositeSrsPath: String?,
        extraRuleSets: List<SingboxGeoExporter.RuleSet>,
    ): List<Pair<String, String>> {
        // Тег, уже объявленный среди дополнительных наборов, второй раз не объявляется.
        val preConverted = extraRuleSets.mapTo(HashSet()) { it.tag }
        return buildList {
            if (ruGeoipSrsPath != null && "geoip-ru" !in preConverted)
                // Backslashes become forward slashes so the path can sit inside a JSON string
                // without escaping them.
                add("geoip-ru" to ruGeoipSrsPath.replace("\\", "/"))
            if (ruGeositeSrsPath != null && "geosite-ru" !in preConverted)
                add("geosite-ru" to ruGeositeSrsPath.replace("\\", "/"))
            for (rs in extraRuleSets) add(rs.tag to rs.srsPath.replace("\\", "/"))
        }
    }

    /**
     * Отображение цели в тег для сырого JSON-документа [shape] (только xray и sing-box).
     * Direct/Block берут тег роли [InsertionSet], если роль закрыта в документе, иначе
     * собственные теги `shimmer-direct`/`shimmer-block`; тег соединения, которого нет в
     * [planTags], заменяется свободным тегом из [absentConnTag].
     */
    fun rawJsonResolver(shape: RawDocumentShape, planTags: Set<String>): (Target) -> String {
        // Throws IllegalArgumentException for a mihomo document.
        require(shape.engine != Engine.MIHOMO) {
            "разрешение тегов сырого JSON — только xray и sing-box"
        }
        // A role the document already closes reuses that role's tag. Otherwise the emitter's own
        // tag is used.
        val directTag = if (InsertionSet.roleClosed(shape, InsertionSet.Role.DIRECT)) InsertionSet.Role.DIRECT.tag
        else "shimmer-direct"
        val blockTag = if (InsertionSet.roleClosed(shape, InsertionSet.Role.BLOCK)) InsertionSet.Role.BLOCK.tag
        else "shimmer-block"
        return { target ->
            when (target) {
                Target.Tunnel -> "proxy"
                Target.Direct -> directTag
                Target.Block -> blockTag
                is Target.Conn -> {
                    val connTag = ParallelOutbounds.connTag(target.connectionId)
                    when {
                        // A connection present in the plan keeps its normal tag.
                        connTag in planTags -> connTag
                        else -> absentConnTag(shape, connTag)
                    }
                }
            }
        }
    }

    /**
     * Тег для соединения, отсутствующего в плане: сам [connTag], если он не занят исходящими
     * или endpoint-тегами документа, иначе первый свободный `shimmer-absent-…`.
     */
    internal fun absentConnTag(shape: RawDocumentShape, connTag: String): String {
        // Example: if "c" is taken, the result is "shimmer-absent-c"; if that is also taken,
        // "shimmer-absent-c-2", then "-3", and so on. There is never a "-1" suffix. The loop ends
        // because the taken set is finite.
        val taken = shape.outboundTags + shape.endpointTags
        if (connTag !in taken) return connTag
        var candidate = "shimmer-absent-$connTag"
        var n = 2
        while (candidate in taken) candidate = "shimmer-absent-$connTag-${n++}"
        return candidate
    }

    /**
     * Добавляет набор правил в JSON-массив правил sing-box с тегами из [resolve]. Значения
     * пишутся сырыми, без шаблонного экранирования.
     */
    fun appendSingboxJson(target: JSONArray, rules: List<Rule>, resolve: (Target) -> String = { builtTag(it) }) {
        for (r in rules) target.put(JSONObject().apply {
            for (m in r.members) when (m.form) {
                // Raw values are used because JSONArray and JSONObject do their own escaping;
                // template escaping here would double it.
                Form.ARRAY -> put(m.key, JSONArray().apply { m.values.forEach { put(it.raw) } })
                // Одиночное значение пишется строкой, а не массивом.
                Form.STRING -> put(m.key, m.values.single().raw)
                // Литерал разбирается как JSON-значение (число, логическое и т. п.).
                Form.LITERAL -> put(m.key, JSONTokener(m.values.single().raw).nextValue())
            }
            put("outbound", resolve(r.target))
        })
    }
}

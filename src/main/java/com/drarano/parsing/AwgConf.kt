package com.drarano.parsing

import java.util.Locale

/**
 * Pure classifier for AmneziaWG (awg / awg-quick) `.conf` configs.
 *
 * Detection here is per-interface-key, not grep-the-text. A `[Peer]` section's
 * `AllowedIPs` cannot be confused for `[Interface] i1`, and an `# i1 = …`
 * comment inside `[Interface]` is not a live value ([parse] drops both).
 */
object AwgConf {

    // Integer-valued legacy AWG fields plus the four H header tokens.
    val INT_FIELDS = listOf("jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "itime")
    val H_FIELDS = listOf("h1", "h2", "h3", "h4")

    // Free-form string fields (i-family and j-family).
    val I_FIELDS = listOf("i1", "i2", "i3", "i4", "i5")
    val J_FIELDS = listOf("j1", "j2", "j3")
    val STR_FIELDS = I_FIELDS + J_FIELDS

    /** Every key this classifier looks at in the legacy marker-set. */
    val LEGACY_PARAM_KEYS = INT_FIELDS + H_FIELDS + STR_FIELDS

    /**
     * AmneziaVPN 3.x marker keys. Only a non-blank value counts, so an empty
     * `key =` line does not mark a config as 3.x.
     */
    val V3_PARAM_KEYS = listOf(
        "headerprotectionkey",
        "contentpaddingaddition",
        "rekeyaftertime",
        "rekeytimeout",
        "rejectaftertime",
        "keepalivetimeout",
        "maxhandshakeattempts",
    )

    /**
     * AmneziaVPN 3.1-algo flag keys. See [V31Flag]. The `confKey` of each
     * entry is used as the wg.conf key as-is.
     */
    val V31_FLAG_KEYS = V31Flag.entries.map { it.confKey }

    /** The `on` spellings a 3.1 client parses. */
    private val V31_ENABLED_SPELLINGS = setOf("1", "t", "T", "true", "True", "TRUE", "on")

    /** The `off` spellings a 3.1 client parses. */
    private val V31_DISABLED_SPELLINGS = setOf("0", "f", "F", "false", "False", "FALSE", "off")

    /**
     * True iff [content] looks like a wg-style config: first non-empty
     * non-comment line is `[Interface]`. AWG configs pass this check (they
     * are wg configs with extra keys).
     */
    fun isWgConf(content: String): Boolean {
        // Strip a UTF-8 BOM first, or a BOM before `[Interface]` would fail the check. The lazy
        // sequence stops at the first meaningful line.
        for (raw in content.removePrefix("\uFEFF").lineSequence()) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || trimmed.startsWith('#') || trimmed.startsWith(';')) continue
            // Only the first meaningful line decides: a key line or any other section before
            // `[Interface]` gives false.
            return trimmed.startsWith("[Interface]", ignoreCase = true)
        }
        // Empty or comment-only content is not a wg config.
        return false
    }

    /**
     * Parse a wg-style config into ordered sections: one flat `key=value` map
     * per `[Section]`, section names lowercased and keys lowercased with `-`
     * and `_` removed, so `[Interface]` / `[interface]` and `PrivateKey` /
     * `private_key` all match predictably. Comment lines and lines without
     * `=` are dropped.
     *
     * Duplicate keys are joined with `,`, earlier value first.
     */
    fun parse(content: String): Map<String, Map<String, String>> {
        val sections = linkedMapOf<String, MutableMap<String, String>>()
        // Keys before any section header are stored under the "" section.
        var current = ""
        for (rawLine in content.removePrefix("\uFEFF").lines()) {
            val line = rawLine.trim()
            // Only whole-line comments are dropped, so in `jc = 4 # x` the value is `4 # x`.
            if (line.isEmpty() || line.startsWith('#') || line.startsWith(';')) continue
            if (line.startsWith('[') && line.endsWith(']')) {
                // The name inside the brackets is not trimmed, so `[ Interface ]` is stored as `
                // interface `.
                current = line.substring(1, line.length - 1).lowercase()
                // A repeated header reuses the same map, and an empty section still appears in the
                // result.
                sections.getOrPut(current) { mutableMapOf() }
                continue
            }
            // Split at the first `=` only, so base64 padding stays in the value: `PrivateKey =
            // ab==` gives `privatekey` and `ab==`.
            val eq = line.indexOf('=')
            if (eq < 0) continue // not a key=value line: drop it silently
            // `Private-Key` and `private_key` both become `privatekey`.
            val key = line.substring(0, eq).trim().lowercase().replace("-", "").replace("_", "")
            val value = line.substring(eq + 1).trim()
            // `i1 =` then `i1 = x` gives `x`; `x` then `y` gives `x,y`; `x` then `i1 =` gives
            // `x,`.
            sections.getOrPut(current) { mutableMapOf() }
                .merge(key, value) { old, new -> if (old.isNullOrEmpty()) new else "$old,$new" }
        }
        return sections
    }

    /** Returns the Interface section iff [content] is a wg-style config
     * whose first non-empty line is `[Interface]`; null otherwise. The shared
     * precondition for every per-key classifier below. */
    fun interfaceSectionOrNull(content: String?): Map<String, String>? =
        if (content == null || !isWgConf(content)) null else parse(content)["interface"]

    /**
     * True iff the `[Interface]` section contains any legacy AWG parameter
     * key, whatever its value.
     */
    fun hasLegacyParams(iface: Map<String, String>): Boolean =
        LEGACY_PARAM_KEYS.any { iface.containsKey(it) }

    /**
     * True iff at least one v3-only key in [V3_PARAM_KEYS] carries a non-empty
     * value inside the `[Interface]` section. An empty `key =` line does not
     * count.
     */
    fun hasNonEmptyV3Params(iface: Map<String, String>): Boolean =
        V3_PARAM_KEYS.any { iface[it].isNullOrBlank().not() }

    /** Classify a single flag value string into unset, enabled, disabled or
     * unrecognised. Trims whitespace so a config hand-edit with a trailing
     * space still reads correctly. */
    fun v31FlagClass(value: String?): V31FlagClass {
        val trimmed = value?.trim()
        return when {
            // A blank `key =` line counts as unset, not unrecognised.
            trimmed.isNullOrEmpty() -> V31FlagClass.UNSET
            // Matching is case-sensitive, so `On`, `ON` and `yes` are UNRECOGNISED.
            trimmed in V31_ENABLED_SPELLINGS -> V31FlagClass.ENABLED
            trimmed in V31_DISABLED_SPELLINGS -> V31FlagClass.DISABLED
            else -> V31FlagClass.UNRECOGNISED
        }
    }

    /**
     * Per-flag classification for every [V31Flag], in entry order.
     */
    fun v31FlagClasses(iface: Map<String, String>): Map<V31Flag, V31FlagClass> =
        V31Flag.entries.associateWith { v31FlagClass(iface[it.confKey]) }

    /** True iff at least one 3.1-algo flag is recognised-enabled. */
    fun hasEnabledV31Flag(iface: Map<String, String>): Boolean =
        V31Flag.entries.any { v31FlagClass(iface[it.confKey]) == V31FlagClass.ENABLED }

    /**
     * Apply the generation hierarchy and return the matching [AwgGeneration].
     * v3.1 (recognised-enabled flag) wins over v3.0 (non-empty v3 key)
     * wins over legacy (legacy marker-set), so that a v3.1 config seeded with
     * v3 keys classifies as v3.1, not v3.0.
     */
    fun classifyInterface(iface: Map<String, String>): AwgGeneration = when {
        // The order of these checks is the hierarchy; reordering changes results.
        hasEnabledV31Flag(iface) -> AwgGeneration.AMNEZIA_V31
        hasNonEmptyV3Params(iface) -> AwgGeneration.AMNEZIA_V3
        // Legacy counts a key that is present even with an empty value.
        hasLegacyParams(iface) -> AwgGeneration.AMNEZIA_LEGACY
        else -> AwgGeneration.PLAIN_WG
    }

    /** End-to-end: parse [content] and return its [AwgGeneration]. Returns
     * [AwgGeneration.NOT_IN_DOMAIN] when [content] is null or not a wg-style
     * config. */
    fun classify(content: String?): AwgGeneration {
        // A header like `[Interface] # note` passes isWgConf but is not read as a section by
        // parse, so this also returns NOT_IN_DOMAIN.
        val iface = interfaceSectionOrNull(content) ?: return AwgGeneration.NOT_IN_DOMAIN
        return classifyInterface(iface)
    }

    /** Generation plus the lists of recognised-enabled and unrecognised
     * 3.1 flags. */
    fun recognise(content: String?): AwgRecognition {
        val iface = interfaceSectionOrNull(content)
            ?: return AwgRecognition(AwgGeneration.NOT_IN_DOMAIN, emptyList(), emptyList())
        // associateWith keeps entry order, so both lists follow V31Flag entry order.
        val perFlag = v31FlagClasses(iface)
        // Unrecognised flags are reported whatever generation is assigned, including below v3.1.
        return AwgRecognition(
            generation = classifyInterface(iface),
            enabledFlags = perFlag.filterValues { it == V31FlagClass.ENABLED }.keys.toList(),
            unrecognisedFlags = perFlag.filterValues { it == V31FlagClass.UNRECOGNISED }.keys.toList(),
        )
    }
}

package com.drarano.engine

import com.google.gson.Gson

// Implementation-observation model for the AmneziaWG v3 lane. A leaf object
// that --
//  * reduces the core reload verifier's fixed-schema payload to the WG
//    implementation CHOSEN IN THIS RUN (a pure function: payload in, map out);
//  * parses the GENERATION-DECLARED WG implementation per named proxy out of
//    the generated engine YAML source (pure too -- this never touches disk
//    or the core);
//  * compares the two on the SHARED proxy NAME, and
//  * produces the mismatch verdict, whose kind is one of the KIND_* values.
object WgImplObservation {

    private const val AWG_BLOCK_KEY = "amnezia-wg-option"

    /** The three implementation identities. */
    const val IMPL_PLAIN = "wireguard"
    const val IMPL_LEGACY = "amneziawg-legacy"
    const val IMPL_V3 = "amneziawg-v3"

    /** Short name of the v3 implementation in the declaration summary. */
    const val IMPL_SUMMARY_V3 = "v3"

    const val KIND_NO_WG = "no-wg-outbound"
    const val KIND_UNOBSERVED = "unobserved"
    const val KIND_CORE_LACKS_V3 = "core-lacks-v3"
    const val KIND_V3_SELECTED_OTHER = "declared-v3-selected-other"
    const val KIND_V3_UNDECLARED = "selected-v3-undeclared"
    const val KIND_V3_NOT_IN_RUN = "declared-v3-not-in-run"
    const val KIND_IMPL_DIFFERS = "impl-differs"
    const val KIND_DECLARATION_UNREADABLE = "declaration-unreadable"
    const val KIND_AGREED = "agreed"
    const val KIND_NOT_COMPARED = "not-compared"

    /** Diagnostic key of the core's implementation payload. */
    const val DIAG_IMPL = "wg.impl"

    /** Diagnostic key of the core-owned generation. */
    const val DIAG_GENERATION = "awg.generation"

    private val GSON = Gson()

    /**
     * The observed side: the reload-verifier payload, reduced (pure).
     * A blank or malformed payload transports as "not observed" -- the
     * verdict then degrades to [KIND_UNOBSERVED] instead of guessing.
     */
    fun observe(payloadJson: String?): Observed {
        // Both `null` and malformed JSON reduce to NONE, while `{}` counts as answered with empty
        // markers and impls.
        val trimmed = payloadJson?.trim().orEmpty()
        if (trimmed.isEmpty()) return Observed.NONE
        val payload = try {
            GSON.fromJson(trimmed, Payload::class.java)
        } catch (_: Exception) {
            null
        } ?: return Observed.NONE
        return Observed(
            answered = true,
            markers = payload.markers ?: emptyList(),
            impls = payload.impls ?: emptyMap(),
        )
    }

    /**
     * The declared side: `proxy NAME -> implementation` parsed from the
     * GENERATED engine YAML source -- one level-aware line walk over the
     * top-level `proxies:` section only (items at a deeper indent than the
     * section's first item belong to the current entry; the next top-level
     * key ends the walk). A declared implementation exists iff a
     * `type: wireguard` entry; its implementation is `wireguard` without the
     * inline `amnezia-wg-option`, `amneziawg-v3` iff the declared dialect's
     * version is 3, else the legacy engine. A proxies section the parser
     * cannot read yields [Declared.UNREADABLE], never a silent empty
     * declaration.
     */
    fun declaredIn(engineYaml: String?): Declared {
        if (engineYaml.isNullOrBlank()) return Declared.NONE
        val lines = engineYaml.lines()
        // The header must match exactly after trailing spaces are cut: an indented `proxies:` or
        // an inline `proxies: []` is not found and reads as unreadable, while blank YAML means no
        // declaration.
        var i = lines.indexOfFirst { it.trimEnd() == "proxies:" }
        if (i < 0) return Declared.UNREADABLE
        // Collect one raw block per `- ` item at the section's entry indent.
        val blocks = ArrayList<MutableList<String>>()
        var entryIndent = -1
        var current: MutableList<String>? = null
        var k = i + 1
        while (k < lines.size) {
            val line = lines[k]
            val trimmed = line.trim()
            // Only an unindented key that is not a `- ` item ends the section, so items written at
            // column 0 under `proxies:` still belong to it.
            if (trimmed.isNotEmpty() && !line.first().isWhitespace() &&
                TOP_LEVEL_KEY_RE.containsMatchIn(line) && !ENTRY_START_RE.containsMatchIn(line)
            ) break // the next top-level section (proxy-groups:, rules, ...)
            val entryStart = ENTRY_START_RE.find(line)
            if (entryStart != null) {
                // Flow entries (`- {name: ...}`) are not readable by this
                // walker.
                if (FLOW_ENTRY_RE.containsMatchIn(line)) return Declared.UNREADABLE
                val indent = entryStart.groupValues[1].length
                if (entryIndent < 0) entryIndent = indent
                // The first item fixes the entry indent; a later item shallower than it cannot be
                // placed, so the whole declaration is refused.
                if (indent < entryIndent) return Declared.UNREADABLE
                // Deeper `- ` lines are nested lists inside the current entry and stay in its
                // block.
                if (indent == entryIndent) {
                    current = ArrayList<String>().also { blocks.add(it) }
                }
            } else if (current == null && trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                return Declared.UNREADABLE // content before the first item
            }
            current?.add(line)
            k++
        }
        val expected = LinkedHashMap<String, String>()
        for (block in blocks) {
            val text = block.joinToString("\n")
            // The first `type:` line in the block wins, at any indent. An entry without one makes
            // the whole declaration unreadable, not just that entry.
            val type = TYPE_RE.find(text)?.groupValues?.get(1)?.unquote()?.lowercase()
                ?: return Declared.UNREADABLE
            // Non-wireguard entries are dropped without a name check.
            if (type != IMPL_PLAIN) continue
            val name = NAME_RE.find(text)?.groupValues?.get(1)?.unquote()
                ?: return Declared.UNREADABLE
            // Plain substring search over the whole block text, so any occurrence counts as the
            // AWG option.
            val awg = text.indexOf(AWG_BLOCK_KEY)
            val impl = if (awg < 0) {
                IMPL_PLAIN
            } else {
                // The version key is looked up anywhere after the block key.
                val version = VERSION_RE.find(text, awg + AWG_BLOCK_KEY.length)
                    ?.groupValues?.get(1)?.toIntOrNull()
                // A missing, non-numeric or non-3 version falls back to the legacy engine.
                if (version == 3) IMPL_V3 else IMPL_LEGACY
            }
            // A repeated proxy name keeps the later entry's implementation.
            expected[name] = impl
        }
        return Declared(expected)
    }

    private fun String.unquote(): String {
        val s = trim()
        // Only a matching pair of quotes around the value is stripped; a lone or mismatched quote
        // stays.
        return if (s.length >= 2 &&
            ((s.first() == '"' && s.last() == '"') || (s.first() == '\'' && s.last() == '\''))
        ) s.substring(1, s.length - 1) else s
    }

    /**
     * The comparison. Agreement requires the SAME implementation on every
     * shared proxy name; the kind names the mismatch DIRECTION. When nothing
     * is comparable the kinds are [KIND_UNOBSERVED] / [KIND_NOT_COMPARED] /
     * [KIND_NO_WG]. `disagreeing` carries the proxies behind the verdict.
     */
    fun verdict(declared: Declared, observed: Observed, runCompleted: Boolean): Verdict {
        val decl = declared.rendered
        val obs = render(observed.impls)
        // An unreadable declaration outranks everything else, including a missing payload, and is
        // never itself a mismatch.
        if (declared.unreadable) {
            return Verdict(false, KIND_DECLARATION_UNREADABLE, decl, obs, emptyList())
        }
        if (!observed.answered) {
            return Verdict(false, KIND_UNOBSERVED, decl, "", emptyList())
        }
        if (declared.expected.isEmpty() && observed.impls.isEmpty()) {
            return Verdict(false, KIND_NO_WG, decl, obs, emptyList())
        }
        // A v3 declaration while the run's markers show no v3 module in the
        // core.
        if (declared.anyV3 && observed.markers.isNotEmpty() && !observed.coreHasV3) {
            return Verdict(true, KIND_CORE_LACKS_V3, decl, obs, declared.v3Tags)
        }
        var compared = 0
        val selectedOther = ArrayList<String>()
        val v3Absent = ArrayList<String>()
        val differ = ArrayList<String>()
        for ((name, impl) in declared.expected) {
            val chosen = observed.impls[name]
            // A declared name missing from the payload is not counted as compared.
            if (chosen == null) {
                // An incomplete payload is simply incomplete -- mention the
                // missing identity only when the run COMPLETED.
                if (impl == IMPL_V3 && runCompleted) v3Absent.add(name)
                continue
            }
            compared++
            if (chosen == impl) continue
            // A declared plain proxy that the core loaded as v3 lands here and also in extraV3
            // below. extraV3 ranks higher, so the verdict reports it as undeclared v3.
            if (impl == IMPL_V3) selectedOther.add(name) else differ.add(name)
        }
        // This covers names never declared as well as names declared with another implementation.
        val extraV3 = observed.impls
            .filter { (name, impl) -> impl == IMPL_V3 && declared.expected[name] != IMPL_V3 }
            .keys.sorted()
        // The first matching kind wins, and only its names are reported in `disagreeing`.
        val kind = when {
            selectedOther.isNotEmpty() -> KIND_V3_SELECTED_OTHER
            extraV3.isNotEmpty() -> KIND_V3_UNDECLARED
            v3Absent.isNotEmpty() -> KIND_V3_NOT_IN_RUN
            differ.isNotEmpty() -> KIND_IMPL_DIFFERS
            // All declared names were absent with nothing else wrong, so nothing was compared and
            // no mismatch is claimed.
            compared == 0 -> KIND_NOT_COMPARED
            else -> KIND_AGREED
        }
        val disagreeing = when (kind) {
            KIND_V3_SELECTED_OTHER -> selectedOther.sorted()
            KIND_V3_UNDECLARED -> extraV3
            KIND_V3_NOT_IN_RUN -> v3Absent.sorted()
            KIND_IMPL_DIFFERS -> differ.sorted()
            else -> emptyList()
        }
        // Neither agreement nor an empty comparison counts as a mismatch.
        return Verdict(kind != KIND_AGREED && kind != KIND_NOT_COMPARED,
            kind, decl, obs, disagreeing)
    }

    /**
     * NAME-sorted, e.g. {b=wireguard, a=amneziawg-v3} renders as "a=amneziawg-v3,b=wireguard".
     */
    private fun render(map: Map<String, String>): String =
        map.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }

    /** The diagnostic export fields of a declaration and its verdict. */
    fun diagFields(declared: Declared, verdict: Verdict): Array<Pair<String, Any>> = arrayOf(
        "generationDeclared" to declared.summary,
        "declaredImpl" to verdict.declared,
        "selectedImpl" to verdict.selected,
        "mismatch" to verdict.mismatch,
        "mismatchKind" to verdict.kind,
        "mismatchTags" to verdict.disagreeing.joinToString(","),
    )

    /** The verifier's markers and proxy NAME -> implementation as the core
     *  loaded it. */
    data class Observed(
        val answered: Boolean,
        val markers: List<String>,
        val impls: Map<String, String>,
    ) {
        // Substring match, so any marker containing the v3 identity counts.
        val coreHasV3: Boolean get() = markers.any { it.contains(IMPL_V3) }

        companion object {
            val NONE = Observed(false, emptyList(), emptyMap())
        }
    }

    /** Proxy NAME -> implementation as the GENERATION declares it. */
    data class Declared(val expected: Map<String, String>, val unreadable: Boolean = false) {
        val v3Tags: List<String>
            get() = expected.filterValues { it == IMPL_V3 }.keys.sorted()

        val anyV3: Boolean get() = expected.containsValue(IMPL_V3)

        /** Canonical NAME-sorted rendering. */
        val rendered: String get() = render(expected)

        val summary: String
            get() = when {
                unreadable -> "?"
                expected.isEmpty() -> "-"
                // Values are sorted before shortening, e.g. {a=v3, b=plain, c=legacy} gives
                // "v3+legacy+plain", and {a=plain, b=legacy} gives "legacy+plain".
                anyV3 && expected.values.all { it == IMPL_V3 } -> IMPL_SUMMARY_V3
                anyV3 -> IMPL_SUMMARY_V3 + "+" + expected.values
                    .filter { it != IMPL_V3 }.distinct().sorted().joinToString("+") { shortName(it) }
                else -> expected.values.distinct().sorted().joinToString("+") { shortName(it) }
            }

        private fun shortName(impl: String) = when (impl) {
            IMPL_V3 -> "v3"
            IMPL_LEGACY -> "legacy"
            else -> "plain"
        }

        companion object {
            val NONE = Declared(emptyMap())
            val UNREADABLE = Declared(emptyMap(), true)
        }
    }

    /** The mismatch verdict (identifiers only, no wording). */
    data class Verdict(
        val mismatch: Boolean,
        val kind: String,
        val declared: String,
        val selected: String,
        /** Proxies behind the verdict: the v3-declared tags for
         *  `declared-v3-selected-other` / `declared-v3-not-in-run`, the
         *  core-loaded undeclared v3 tags for `selected-v3-undeclared`, the
         *  declared v3 tags for `core-lacks-v3`, the differing names for
         *  `impl-differs`. */
        val disagreeing: List<String>,
    )

    /** The core verifier's fixed-schema result payload. The markers stay raw
     *  strings. */
    private class Payload {
        @JvmField var contract: String? = null
        @JvmField var markers: List<String>? = null
        @JvmField var impls: Map<String, String>? = null
    }

    private val TOP_LEVEL_KEY_RE = Regex("""^[A-Za-z_][\w.-]*\s*:""")
    private val ENTRY_START_RE = Regex("""^(\s*)-\s""")
    private val FLOW_ENTRY_RE = Regex("""^\s*-\s*[\[{]""")
    private val NAME_RE = Regex("""(?m)^\s*(?:-\s*)?name\s*:\s*(.+?)\s*$""")
    private val TYPE_RE = Regex("""(?m)^\s*(?:-\s*)?type\s*:\s*(.+?)\s*$""")
    private val VERSION_RE = Regex("""version\s*:\s*(\d+)""")
}

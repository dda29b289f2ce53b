package com.drarano.engine

import android.util.Log
import com.google.gson.Gson
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.parsing.AwgGeneration

/**
 * Builds the carrier map for a launch. It maps `record_id → [wg-outbound-tag...]`
 * for every **masking-enabled** entry in the effective launch set:
 *   - the owner entry, if masking-enabled: the wg tags of its own config.
 *   - every masking-enabled WG sibling: its `conn-{recordId}` tag.
 *
 * Exactly ONE masking-enabled config is allowed per launch. The launch is
 * rejected when:
 *   - `EMPTY_CARRIER` — a masking-enabled entry yields no WG tags.
 *   - `AMBIGUOUS_CARRIER` — a masking-enabled entry yields more than one
 *     WG tag.
 *   - `MULTIPLE_MASKED` — two or more masking-enabled configs.
 *   - `NAME_COLLISION` — an owner wg tag literally equal to an injected
 *     `conn-*` tag.
 * No carrier map when nothing is masking-enabled.
 */
object MaskingCarrierProducer {

    private const val TAG = "MaskingCarrierProducer"

    /** Structural class of a producer rejection. */
    enum class Kind {
        /** Two or more masking-enabled configs in one launch. */
        MULTIPLE_MASKED,
        /** A masking-enabled entry yields no WG tags — empty carrier. */
        EMPTY_CARRIER,
        /** A masking-enabled entry resolves to more than one WG tag. */
        AMBIGUOUS_CARRIER,
        /** `proxies:` is given in an inline/flow form that line-based
         *  matching cannot attribute. */
        UNSUPPORTED_FORM,
        /** An owner WG tag would collide with an injected `conn-*` tag. */
        NAME_COLLISION,
    }

    /** Structurally-classified producer rejection: [kind] tells the cause,
     *  the message is the user-facing text. An [IllegalStateException]
     *  subclass. */
    class RejectedException internal constructor(
        message: String, val kind: Kind,
    ) : IllegalStateException(message)

    /**
     * Maps a carrier `record_id` (as a decimal string) to the list of
     * wg-outbound tags of that carrier.
     */
    data class CarrierMap(
        val carrierMap: Map<String, List<String>>,
        /** Number of masking-enabled carriers in the map. */
        val maskingEnabledCount: Int,
    )

    /** Masking input of the owner entry. */
    data class OwnerInput(
        val recordId: Long,
        val maskingEnabled: Boolean,
        /** Wg-outbound tags of the OWNER's own config content, in file
         *  order — every `type: wireguard` proxy-list item
         *  ([enumerateWgOutbounds]). */
        val wgTags: List<String>,
    )

    data class SiblingInput(
        val recordId: Long,
        val maskingEnabled: Boolean,
        val tag: String,
        /** true iff the sibling's block is a WG outbound ([blockIsWireguard]). */
        val isWireguard: Boolean,
    )

    /**
     * Digits only, so ids read from tags are never negative.
     */
    private val CONN_RE = Regex("^conn-(\\d+)$")

    // -----------------------------------------------------------------------
    // Carrier WG-tag enumeration.
    // -----------------------------------------------------------------------

    /** Returns the text between a leading quote and its closing pair, else
     *  strips a trailing comment (a `#` at the start or after whitespace);
     *  trims. */
    private fun scalarValue(afterColon: String): String {
        var s = afterColon.trim()
        /**
         * An opening quote with no closing quote falls through to comment stripping. An empty pair
         * `""` yields "".
         */
        if (s.startsWith("\"")) {
            val end = s.indexOf('"', 1)
            if (end >= 1) return s.substring(1, end)
        }
        if (s.startsWith("'")) {
            val end = s.indexOf('\'', 1)
            if (end >= 1) return s.substring(1, end)
        }
        /**
         * A `#` counts as a comment only at the start or after whitespace. For example `a # b`
         * becomes "a", while `a#b` stays whole.
         */
        val h = s.indexOf('#')
        if (h == 0) {
            s = ""
        } else if (h > 0 && s[h - 1].isWhitespace()) {
            s = s.substring(0, h)
        }
        return s.trim()
    }

    /**
     * Names of the `type: wireguard` items of the first `proxies:` list in
     * [yaml], in file order. Only block items (`- name:` / `  type: x`) are
     * recognized; the list ends at the first non-blank, non-comment line
     * indented less than `proxies:`, or indented the same as `proxies:` but
     * not starting with `-`. An inline value after `proxies:` is refused
     * rather than guessed at. No `proxies:` → empty list.
     */
    fun enumerateWgOutbounds(yaml: String): List<String> {
        val lines = yaml.lines()
        val n = lines.size
        var proxiesIdx = -1
        var itemIndent = -1
        for (i in 0 until n) {
            val line = lines[i]
            val body = line.trim()
            if (body.isEmpty() || body.startsWith("#")) continue
            if (body == "proxies:") { proxiesIdx = i; itemIndent = line.length - line.trimStart().length; break }
            if (body.startsWith("proxies:")) {
                // Anything but a comment after `proxies:` is an inline/flow
                // value that line-based matching cannot attribute → reject.
                val afterColon = body.substringAfter("proxies:")
                // Rejected when either check is non-empty; only nothing or a comment may follow
                // `proxies:`. For example `proxies: []` gives "[]" and is rejected, while
                // `proxies: # x` passes.
                val trailing = scalarValue(afterColon)
                val vClean = afterColon.substringBefore("#").trim()
                if (trailing.isNotEmpty() || vClean.isNotEmpty()) {
                    throw RejectedException(
                        "Не удаётся однозначно атрибутировать WG-выходы: `proxies:` задан инлайн/flow-формой " +
                            "(`$vClean`). Приведите конфиг к блочному виду `proxies:` со списком `- name:`.",
                        Kind.UNSUPPORTED_FORM,
                    )
                }
                // Only the first `proxies:` key is read; later ones are never looked at.
                proxiesIdx = i; itemIndent = line.length - line.trimStart().length; break
            }
        }
        if (proxiesIdx < 0) return emptyList()

        val out = ArrayList<String>()
        var name: String? = null
        var type: String? = null
        var expectedItemDash = -1
        fun flush() {
            val n0 = name
            // An item is kept only if it has a name and its type is exactly "wireguard"
            // (case-sensitive). An unnamed item is dropped.
            if (n0 != null && type == "wireguard") out += n0
            name = null; type = null
        }
        var i = proxiesIdx + 1
        while (i < n) {
            val line = lines[i]
            if (line.isBlank() || line.trimStart().startsWith("#")) { i++; continue }
            val ind = line.length - line.trimStart().length
            val t = line.trimStart()
            if (ind < itemIndent || (ind == itemIndent && !t.startsWith("-"))) { flush(); break }  // left the proxies list
            val isItemDash = t.startsWith("-")
            // The first dash fixes the item indentation, so deeper dashes (nested lists inside an
            // item) never start a new item.
            if (isItemDash && expectedItemDash < 0) expectedItemDash = ind
            if (isItemDash && ind == expectedItemDash) flush()
            val core = if (isItemDash) t.removePrefix("-").trimStart() else t
            // Block keys `name:` and `type:`; the first occurrence per item wins.
            val c = core.indexOf(':')
            if (c > 0) {
                val key = core.substring(0, c).trim()
                val value = scalarValue(core.substring(c + 1))
                when (key) {
                    "name" -> if (name == null) name = value
                    "type" -> if (type == null) type = value
                }
            }
            i++
        }
        // Emits the last item when the text ends while still inside the list.
        flush()
        return out
    }

    /** True iff the first `type:` key at the block's top indentation level
     *  has the value `wireguard`. */
    fun blockIsWireguard(block: String): Boolean {
        val lines = block.lines().filter { !it.isBlank() }
        if (lines.isEmpty()) return false
        val first = lines.first()
        // The indentation of the first non-blank line is the top level; `type:` keys at any other
        // indentation are ignored, and the first top-level `type:` decides.
        val baseIndent = first.length - first.trimStart().length
        for (line in lines) {
            if (line.length - line.trimStart().length != baseIndent) continue
            var t = line.trimStart()
            if (t.startsWith("-")) t = t.removePrefix("-").trimStart()
            val c = t.indexOf(':')
            if (c > 0 && t.substring(0, c).trim() == "type") {
                return scalarValue(t.substring(c + 1)) == "wireguard"
            }
        }
        return false
    }

    // -----------------------------------------------------------------------
    // Core build.
    // -----------------------------------------------------------------------

    /**
     * Builds the carrier map from [owner] and its [siblings]. Only
     * masking-enabled WG siblings contribute a carrier.
     *
     * Returns `null` when nothing is masking-enabled. A masking-enabled entry
     * with no WG tags → EMPTY_CARRIER, with more than one WG tag →
     * AMBIGUOUS_CARRIER; two or more masking-enabled entries →
     * MULTIPLE_MASKED.
     */
    fun build(
        owner: OwnerInput,
        siblings: List<SiblingInput>,
    ): CarrierMap? {
        // Insertion order puts the owner before the siblings, so the first-match checks below
        // report the owner's problem first.
        val carriers = linkedMapOf<Long, MutableList<String>>()
        if (owner.maskingEnabled) {
            // Entries with the same record id share one list, so a plan sibling named
            // `conn-{ownerId}` adds its tag to the owner's tags, and that carrier then fails as
            // AMBIGUOUS_CARRIER.
            carriers.getOrPut(owner.recordId) { mutableListOf() }.addAll(owner.wgTags)
        }
        for (sib in siblings) {
            // A masked non-WG sibling gets no entry at all, so it never triggers EMPTY_CARRIER. A
            // masked owner with no wg tags still gets an empty list and does.
            if (!sib.maskingEnabled || !sib.isWireguard) continue
            carriers.getOrPut(sib.recordId) { mutableListOf() }.add(sib.tag)
        }
        if (carriers.isEmpty()) return null // NON-masking launch

        // Hard conflict triggers, checked in this order.
        carriers.entries.firstOrNull { it.value.isEmpty() }?.let { (id, _) ->
            throw RejectedException(
                "Маскировка включена на подключении $id, но оно не даёт ни одного WG-выхода в эффективном плане " +
                    "— маскировать нечего.",
                Kind.EMPTY_CARRIER,
            )
        }
        // Multi-tag carrier — checked per single carrier BEFORE the
        // aggregate "more than one carrier" case so the message names the
        // actual problem when the single carrier itself is the multi-tag one.
        carriers.entries.firstOrNull { it.value.size > 1 }?.let { (id, tags) ->
            throw RejectedException(
                "Маскировка не применима: подключение $id даёт несколько WG-выходов (${tags.joinToString(", ")}) — " +
                    "неоднозначно, к какому применять маскировку. Оставьте один WG-блок в конфиге.",
                Kind.AMBIGUOUS_CARRIER,
            )
        }
        // Only one masking-enabled config per launch.
        if (carriers.size > 1) {
            throw RejectedException(
                "Маскировка включена на нескольких подключениях одного запуска (${carriers.keys.joinToString(", ")}) — " +
                    "v1 поддерживает ровно одно masking-подключение за раз. Отключите маскировку на лишних.",
                Kind.MULTIPLE_MASKED,
            )
        }
        // Keys become decimal strings. At this point the map holds exactly one carrier with one
        // tag, so the count is always 1.
        return CarrierMap(
            carrierMap = carriers.entries.associate { it.key.toString() to it.value.toList() },
            maskingEnabledCount = carriers.size,
        )
    }

    /** Serializes the carrier map to JSON. */
    fun toJson(map: CarrierMap): String = Gson().toJson(map)

    /**
     * [droppedCarrierIds] is present on every outcome, so callers can read it without checking the
     * variant.
     */
    sealed interface Outcome {
        data class Built(
            val map: CarrierMap,
            override val droppedCarrierIds: List<Long>,
        ) : Outcome
        data class ProtectionDropped(
            override val droppedCarrierIds: List<Long>,
        ) : Outcome
        object NoMasking : Outcome {
            override val droppedCarrierIds: List<Long>
                get() = emptyList()
        }

        /** Masking-enabled candidates left out of the carrier map because
         *  their AmneziaWG generation is 3.x. */
        val droppedCarrierIds: List<Long>
    }

    /**
     * Loads the masking flag and AmneziaWG generation of every candidate
     * record from [db] — [owner], when given, stands in for [ownerEntryId] —
     * and produces the [Outcome].
     *
     * [owner] must be the entry with id [ownerEntryId], otherwise
     * [IllegalArgumentException]. Every [RejectedException] propagates.
     */
    suspend fun produceOrThrow(
        db: AppDatabase,
        ownerEntryId: Long,
        ownerYaml: String,
        plan: ParallelOutbounds.Plan,
        owner: ConfigEntry? = null,
    ): Outcome {
        // Checked before any database read.
        if (owner != null && owner.id != ownerEntryId) {
            throw IllegalArgumentException(
                "строка владельца ${owner.id} не совпадает с владельцем подъёма $ownerEntryId",
            )
        }
        val candidateIds = candidateIds(ownerEntryId, plan)
        val maskedFlags = HashMap<Long, Boolean>(candidateIds.size)
        val generations = HashMap<Long, AwgGeneration>(candidateIds.size)
        for (id in candidateIds) {
            // The passed [owner] stands in only for the owner id; every other id is read from
            // [db]. An id with no row counts as not masking-enabled.
            val entry = owner
                ?.takeIf { id == ownerEntryId }
                ?: db.configDao().getById(id)
            maskedFlags[id] = entry?.maskingEnabled == true
            generations[id] = AwgGeneration.of(entry?.rawContent)
        }
        return produceOutcome(
            ownerEntryId, plan, ownerYaml,
            maskingLookup = { maskedFlags[it] == true },
            generationOf = { generations[it] ?: AwgGeneration.NOT_IN_DOMAIN },
        )
    }

    /** The owner id followed by the record ids encoded in the plan's
     *  `conn-{id}` tags; negative ids dropped, duplicates removed.
     *  Non-conn-shaped proxies carry no id. */
    private fun candidateIds(ownerEntryId: Long, plan: ParallelOutbounds.Plan): List<Long> {
        val ids = ArrayList<Long>()
        for (sp in plan.siblingProxies) {
            connIdOf(sp.name)?.let { ids.add(it) }
        }
        // The owner comes first, and `distinct` keeps the first occurrence, so the owner leads the
        // order that error messages and the dropped list follow. A negative owner id is filtered
        // out too.
        return (listOf(ownerEntryId) + ids).filter { it >= 0L }.distinct()
    }

    /** Masking-enabled candidates of AmneziaWG generation 3.x are dropped
     *  from masking. If none are, the result is [Outcome.Built] or
     *  [Outcome.NoMasking]; otherwise [Outcome.Built] listing them, or
     *  [Outcome.ProtectionDropped] when no carrier remains. */
    internal fun produceOutcome(
        ownerEntryId: Long,
        plan: ParallelOutbounds.Plan,
        ownerYaml: String,
        maskingLookup: (Long) -> Boolean,
        generationOf: (Long) -> AwgGeneration,
    ): Outcome {
        val dropped = candidateIds(ownerEntryId, plan)
            .filter { maskingLookup(it) && generationOf(it).isGeneration3x }
        if (dropped.isEmpty()) {
            val map = produceCore(ownerEntryId, plan, ownerYaml, maskingLookup)
            return if (map == null) Outcome.NoMasking else Outcome.Built(map, emptyList())
        }
        val droppedSet = dropped.toHashSet()
        // Dropped 3.x ids are re-run as not masking-enabled, so they can cause neither
        // MULTIPLE_MASKED nor any other rejection for the carriers that remain.
        val sifted = produceCore(ownerEntryId, plan, ownerYaml) { id ->
            !droppedSet.contains(id) && maskingLookup(id)
        }
        // ProtectionDropped means every masking-enabled candidate was 3.x, so no carrier remains.
        return if (sifted == null) Outcome.ProtectionDropped(dropped) else Outcome.Built(sifted, dropped)
    }

    /** Carrier map for the candidates that [maskingLookup] reports as
     *  masking-enabled; `null` when there are none. */
    internal fun produceCore(
        ownerEntryId: Long,
        plan: ParallelOutbounds.Plan,
        ownerYaml: String,
        maskingLookup: (Long) -> Boolean,
    ): CarrierMap? {
        val maskedCandidates = HashSet<Long>()
        for (id in candidateIds(ownerEntryId, plan)) {
            if (maskingLookup(id)) maskedCandidates.add(id)
        }
        if (maskedCandidates.isEmpty()) return null
        val ownerMasked = ownerEntryId in maskedCandidates
        // The masked set may contain the owner id; it matters only if a sibling is named
        // `conn-{ownerId}`.
        return attributeAndBuild(ownerEntryId, ownerMasked, ownerYaml, plan, maskedCandidates)
    }

    /** Checks NAME_COLLISION between the owner's wg tags and the plan's
     *  sibling tags, then builds the carrier map from the owner and the
     *  `conn-{id}` siblings of [plan]. */
    internal fun attributeAndBuild(
        ownerEntryId: Long,
        ownerMasked: Boolean,
        ownerYaml: String,
        plan: ParallelOutbounds.Plan,
        maskedSiblingIds: Set<Long>,
    ): CarrierMap? {
        // Runs whenever any candidate is masking-enabled, even when the owner is not, so an inline
        // `proxies:` in the owner config or a name collision still rejects a launch where only a
        // sibling is masked.
        val ownBlockTags = enumerateWgOutbounds(ownerYaml)
        // Every sibling proxy name counts here, including ones not in the `conn-{id}` form.
        val injectedPlanTags = plan.siblingProxies.mapTo(HashSet()) { it.name }
        val collided = ownBlockTags.firstOrNull { it in injectedPlanTags }
        if (collided != null) {
            throw RejectedException(
                "Неоднозначная атрибуция WG-выходов: owner-блок с именем `$collided` совпадает с " +
                    "инъектированным sibling-тегом `$collided` (conn-{id}). Переименуйте WG-блок в конфиге " +
                    "owner-подключения.",
                Kind.NAME_COLLISION,
            )
        }
        val collected = ArrayList<SiblingInput>()
        for (proxy in plan.siblingProxies) {
            // Proxies without a `conn-{id}` name carry no record id and cannot be carriers.
            val id = connIdOf(proxy.name) ?: continue
            val masked = id in maskedSiblingIds
            val isWg = blockIsWireguard(proxy.yamlBlock)
            if (masked && !isWg) {
                // A non-WG sibling cannot be a carrier; build() skips it.
                Log.w(TAG,
                    "Masking-enabled sibling $id (${proxy.name}) is not a WG outbound; " +
                        "ignoring for carrier-map")
            }
            // Unmasked and non-WG siblings are passed on as well; [build] filters them.
            collected += SiblingInput(id, masked, proxy.name, isWg)
        }
        return build(OwnerInput(ownerEntryId, ownerMasked, ownBlockTags), collected)
    }

    /**
     * `toLongOrNull` yields null when the digits overflow a Long, so such a tag carries no id.
     */
    private fun connIdOf(tag: String): Long? = CONN_RE.matchEntire(tag)?.groupValues
        ?.getOrNull(1)?.toLongOrNull()
}

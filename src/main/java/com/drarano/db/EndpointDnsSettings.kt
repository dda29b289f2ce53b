package com.drarano.db

import android.content.Context
import android.util.Log
import com.drarano.DiagLog
import com.drarano.parsing.HostForm

/**
 * The endpoint-DNS fallback chain. Storage is a few SharedPreferences keys
 * plus one canonical string.
 *
 * **`custom` is a kind, not a provider.** At most one per layer, plain-DNS-only,
 * valid only when `HostForm.isIpLiteral` accepts it.
 *
 * Anything stored but not in [BuiltinProvider] is dropped by [normalize].
 *
 * This file is ONLY the data layer, validation, and normalization.
 */
object EndpointDnsSettings {
    private const val TAG = "EndpointDnsSettings"

    /** The diag event logged when normalization restores the default provider set. */
    const val EVENT_DEFAULTS_RESTORED = "dns.chain_defaults_restored"

    const val KEY_ENABLED = "endpoint_dns_enabled"
    const val KEY_LAYERS = "endpoint_dns_layers"
    const val KEY_NAME_BUDGET_MS = "endpoint_dns_name_budget_ms"
    const val KEY_ATTEMPT_TIMEOUT_MS = "endpoint_dns_attempt_timeout_ms"
    const val KEY_HEAD_START_MS = "endpoint_dns_head_start_ms"

    const val MAX_PROVIDERS_PER_LAYER = 5
    const val MAX_CUSTOM_PROVIDERS_PER_LAYER = 1

    /**
     * The provider id of a user-supplied resolver. Never a [BuiltinProvider].
     * It is valid ONLY in the `plain` layer.
     */
    const val CUSTOM_PROVIDER_ID = "custom"

    val NAME_BUDGET_RANGE_MS = 1000..10_000
    const val NAME_BUDGET_DEFAULT_MS = 5_000
    val ATTEMPT_TIMEOUT_RANGE_MS = 300..3_000
    const val ATTEMPT_TIMEOUT_DEFAULT_MS = 1_500

    val HEAD_START_RANGE_MS = 0..500
    const val HEAD_START_DEFAULT_MS = 200

    /** One enabled layer per kind, holding every builtin provider that supports it. */
    fun defaultLayers(): List<Layer> =
        LayerKind.entries.map { kind ->
            Layer(
                kind = kind,
                enabled = true,
                providers =
                    BuiltinProvider.entries
                        .filter { it.supports(kind) }
                        .mapIndexed { order, provider -> ProviderRef(id = provider.id, order = order) },
            )
        }

    fun defaultState() = State()

    /**
     * Strict validation, used by [save].
     * Returns an empty list when the state is valid as it is.
     */
    fun validate(state: State): List<Issue> {
        val problems = mutableListOf<Issue>()

        if (state.nameBudgetMs !in NAME_BUDGET_RANGE_MS) {
            problems += Issue(
                Problem.NAME_BUDGET_OUT_OF_RANGE, "name_budget",
                "Бюджет имени вне диапазона ${NAME_BUDGET_RANGE_MS.first}-${NAME_BUDGET_RANGE_MS.last}",
            )
        }
        if (state.attemptTimeoutMs !in ATTEMPT_TIMEOUT_RANGE_MS) {
            problems += Issue(
                Problem.ATTEMPT_TIMEOUT_OUT_OF_RANGE, "attempt_timeout",
                "Таймаут попытки вне диапазона ${ATTEMPT_TIMEOUT_RANGE_MS.first}-${ATTEMPT_TIMEOUT_RANGE_MS.last}",
            )
        }
        if (state.headStartMs !in HEAD_START_RANGE_MS) {
            problems += Issue(
                Problem.HEAD_START_OUT_OF_RANGE, "head_start",
                "Шаг опережения вне диапазона ${HEAD_START_RANGE_MS.first}-${HEAD_START_RANGE_MS.last}",
            )
        }

        state.layers.forEach { layer ->
            val where = "layer.${layer.kind.id}"
            if (layer.providers.size > MAX_PROVIDERS_PER_LAYER) {
                problems += Issue(
                    Problem.LAYER_TOO_MANY_PROVIDERS, where,
                    "В слое не более $MAX_PROVIDERS_PER_LAYER провайдеров",
                )
            }
            val duplicates = mutableSetOf<String>()
            var customCount = 0
            layer.providers.forEach { ref ->
                val slot = "$where.provider.${ref.order}"
                if (!duplicates.add(ref.dedupKey)) {
                    problems += Issue(Problem.DUPLICATE_PROVIDER, slot, "Провайдер уже добавлен в этот слой")
                }
                if (ref.isCustom) {
                    customCount++
                    if (layer.kind != LayerKind.PLAIN) {
                        problems += Issue(
                            Problem.CUSTOM_NOT_PLAIN, slot,
                            "Свой резолвер поддерживается только в слое plain",
                        )
                    }
                    if (!isIpLiteral(ref.custom)) {
                        problems += Issue(
                            Problem.CUSTOM_NOT_LITERAL, slot,
                            "Свой резолвер задаётся только IP-адресом",
                        )
                    }
                    if (customCount > MAX_CUSTOM_PROVIDERS_PER_LAYER) {
                        problems += Issue(
                            Problem.CUSTOM_TOO_MANY, slot,
                            "В слое не более $MAX_CUSTOM_PROVIDERS_PER_LAYER своего резолвера",
                        )
                    }
                } else {
                    val builtin = BuiltinProvider.byId(ref.id)
                    when {
                        builtin == null -> problems +=
                            Issue(Problem.UNKNOWN_PROVIDER, slot, "Неизвестный провайдер: ${ref.id}")
                        !builtin.supports(layer.kind) -> problems +=
                            Issue(
                                Problem.TRANSPORT_UNSUPPORTED, slot,
                                "Провайдер ${ref.id} не поддерживает транспорт слоя ${layer.kind.id}",
                            )
                    }
                }
            }
        }

        if (state.masterEnabled && !state.hasLiveProvider) {
            problems += Issue(
                Problem.CHAIN_EMPTY, "master",
                "При включённом доверенном резолве должен остаться хотя бы один включённый провайдер",
            )
        }

        return problems
    }

    /** What [normalize] can silently repair. */
    enum class Rule {
        /** A provider id that is not in [BuiltinProvider]. */
        DROP_UNKNOWN_PROVIDER,
        /** A provider that cannot serve this layer's transport. */
        DROP_TRANSPORT_UNSUPPORTED,
        /** A custom resolver that is not an IP literal. */
        DROP_CUSTOM_UNPARSEABLE,
        /** A second or later custom resolver in a layer. */
        DROP_CUSTOM_BEYOND_ONE,
        /** A stored layer with an unknown kind id. */
        DROP_UNKNOWN_LAYER,
        /** A timing was clamped into its range. */
        CLAMP_TIMINGS,
        /** Provider `order` was not dense (0,1,2...). */
        COMPACT_ORDER,
        /** Two ProviderRef with the same [ProviderRef.dedupKey]. */
        COLLAPSE_DUPLICATE_PROVIDERS,
        /** Two `Layer` with the same `kind`. */
        MERGE_DUPLICATE_LAYERS,
        /** A layer kind missing from the chain was restored from the defaults. */
        RESTORE_MISSING_LAYER,
    }

    /** Repaired state plus the rules that were applied. */
    data class Normalized(
        val state: State,
        /** Each applied [Rule] exactly once. */
        val applied: Set<Rule> = emptySet(),
        /** The whole default provider set was restored because the chain was empty. */
        val restoredDefaults: Boolean = false,
    )

    enum class Problem {
        CHAIN_EMPTY,
        UNKNOWN_PROVIDER,
        TRANSPORT_UNSUPPORTED,
        CUSTOM_NOT_PLAIN,
        CUSTOM_NOT_LITERAL,
        CUSTOM_TOO_MANY,
        LAYER_TOO_MANY_PROVIDERS,
        DUPLICATE_PROVIDER,
        NAME_BUDGET_OUT_OF_RANGE,
        ATTEMPT_TIMEOUT_OUT_OF_RANGE,
        HEAD_START_OUT_OF_RANGE,
    }

    // -- Storage --------------------------------------------------------------

    fun read(ctx: Context): Normalized {
        val normalized = normalize(readRaw(ctx))
        if (normalized.restoredDefaults) {
            // Report how many enabled layers / providers came back.
            DiagLog.info(
                EVENT_DEFAULTS_RESTORED,
                "layers" to normalized.state.layers.count { it.enabled },
                "providers" to normalized.state.layers.sumOf { layer -> layer.providers.count { it.enabled } },
            )
        }
        return normalized
    }

    /** What is literally stored, WITHOUT normalization. */
    fun readRaw(ctx: Context): State {
        val prefs = ctx.getSharedPreferences("shimmer_settings", Context.MODE_PRIVATE)
        val decoded =
            prefs.getString(KEY_LAYERS, null)
                ?.let(::decodeLayersDetailed)
                ?: Decoded(defaultLayers(), unknownLayerDropped = false)
        return State(
            masterEnabled = prefs.getBoolean(KEY_ENABLED, true),
            layers = decoded.layers,
            nameBudgetMs = prefs.getInt(KEY_NAME_BUDGET_MS, NAME_BUDGET_DEFAULT_MS),
            attemptTimeoutMs = prefs.getInt(KEY_ATTEMPT_TIMEOUT_MS, ATTEMPT_TIMEOUT_DEFAULT_MS),
            headStartMs = prefs.getInt(KEY_HEAD_START_MS, HEAD_START_DEFAULT_MS),
            unknownLayerDropped = decoded.unknownLayerDropped,
        )
    }

    fun save(ctx: Context, state: State): List<Issue> {
        val problems = validate(state)
        if (problems.isNotEmpty()) return problems
        ctx.getSharedPreferences("shimmer_settings", Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, state.masterEnabled)
            .putString(KEY_LAYERS, encodeLayers(state.layers))
            .putInt(KEY_NAME_BUDGET_MS, state.nameBudgetMs)
            .putInt(KEY_ATTEMPT_TIMEOUT_MS, state.attemptTimeoutMs)
            .putInt(KEY_HEAD_START_MS, state.headStartMs)
            .apply()
        return emptyList()
    }

    fun masterEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("shimmer_settings", Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    /**
     * Master on/off switch. Writes ONLY [KEY_ENABLED]; an absent key reads
     * back as `true` in [readRaw].
     */
    fun setMasterEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences("shimmer_settings", Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }

    // -- Normalization --------------------------------------------------------

    /**
     * Brings an old / broken state to the VALID canonical one.
     */
    fun normalize(raw: State): Normalized {
        val applied = mutableSetOf<Rule>()
        if (raw.unknownLayerDropped) applied += Rule.DROP_UNKNOWN_LAYER

        val nameBudget = raw.nameBudgetMs.coerceIn(NAME_BUDGET_RANGE_MS)
        val attemptTimeout = raw.attemptTimeoutMs.coerceIn(ATTEMPT_TIMEOUT_RANGE_MS)
        val headStart = raw.headStartMs.coerceIn(HEAD_START_RANGE_MS)
        if (nameBudget != raw.nameBudgetMs ||
            attemptTimeout != raw.attemptTimeoutMs ||
            headStart != raw.headStartMs
        ) {
            applied += Rule.CLAMP_TIMINGS
        }

        // Duplicate layers are merged, not discarded: the merged layer is
        // enabled if any copy is, and carries all their providers.
        val byKind = LinkedHashMap<LayerKind, MutableList<Layer>>()
        raw.layers.forEach { byKind.getOrPut(it.kind) { mutableListOf() }.add(it) }
        val mergedByKind =
            byKind.mapValues { (kind, candidates) ->
                if (candidates.size > 1) applied += Rule.MERGE_DUPLICATE_LAYERS
                Layer(
                    kind = kind,
                    enabled = candidates.any { it.enabled },
                    providers = candidates.flatMap { it.providers },
                )
            }

        val layers =
            LayerKind.entries.mapNotNull { kind ->
                val layer = mergedByKind[kind] ?: return@mapNotNull null
                val normalizedProviders = mutableListOf<ProviderRef>()
                val seenProviders = mutableSetOf<String>()
                var customSeen = 0
                layer.providers
                    .sortedBy { it.order }
                    .forEach decode@{ ref ->
                        if (ref.isCustom) {
                            if (kind != LayerKind.PLAIN) {
                                applied += Rule.DROP_TRANSPORT_UNSUPPORTED
                                return@decode
                            }
                            if (!isIpLiteral(ref.custom)) {
                                applied += Rule.DROP_CUSTOM_UNPARSEABLE
                                return@decode
                            }
                            if (customSeen >= MAX_CUSTOM_PROVIDERS_PER_LAYER) {
                                applied += Rule.DROP_CUSTOM_BEYOND_ONE
                                return@decode
                            }
                        } else {
                            val builtin = BuiltinProvider.byId(ref.id)
                            when {
                                builtin == null -> {
                                    applied += Rule.DROP_UNKNOWN_PROVIDER
                                    return@decode
                                }
                                !builtin.supports(kind) -> {
                                    applied += Rule.DROP_TRANSPORT_UNSUPPORTED
                                    return@decode
                                }
                            }
                        }
                        if (!seenProviders.add(ref.dedupKey)) {
                            applied += Rule.COLLAPSE_DUPLICATE_PROVIDERS
                            return@decode
                        }
                        if (ref.isCustom) customSeen++
                        normalizedProviders += ref
                    }
                // Renumber orders densely; flag it when any order changes.
                if (normalizedProviders.withIndex().any { (i, p) -> p.order != i }) applied += Rule.COMPACT_ORDER
                layer.copy(providers = normalizedProviders.mapIndexed { i, p -> p.copy(order = i) })
            }

        // A layer kind missing from the chain is restored from the defaults.
        val defaultLayers = defaultLayers().associateBy { it.kind }
        val restoredLayers =
            buildList {
                LayerKind.entries.forEach { kind ->
                    val layer = layers.firstOrNull { it.kind == kind }
                    if (layer == null) {
                        applied += Rule.RESTORE_MISSING_LAYER
                        add(defaultLayers.getValue(kind))
                    } else {
                        add(layer)
                    }
                }
            }

        val normalized =
            State(
                masterEnabled = raw.masterEnabled,
                layers = restoredLayers,
                nameBudgetMs = nameBudget,
                attemptTimeoutMs = attemptTimeout,
                headStartMs = headStart,
            )
        // An enabled chain without any live provider falls back to the default layers.
        if (normalized.masterEnabled && !normalized.hasLiveProvider) {
            Log.i(TAG, "endpoint dns chain normalized to empty, restoring default provider set")
            return Normalized(
                state = normalized.copy(layers = defaultLayers()),
                applied = applied,
                restoredDefaults = true,
            )
        }
        return Normalized(normalized, applied, false)
    }

    // -- Encoding -------------------------------------------------------------

    /**
     * ONE string: `;` between layers, `|` inside a layer, `,` between
     * providers, `@` inside a provider.
     *
     * Format: `kind|enabled|p1@enabled@order,custom~1.1.1.1@...`.
     */
    internal fun encodeLayers(layers: List<Layer>): String =
        layers.joinToString(";") { layer ->
            val providers =
                layer.providers.joinToString(",") { p ->
                    val id = if (p.isCustom) "$CUSTOM_PROVIDER_ID~${p.custom.orEmpty()}" else p.id
                    val flag = if (p.enabled) "1" else "0"
                    "$id@$flag@${p.order}"
                }
            val layerFlag = if (layer.enabled) "1" else "0"
            "${layer.kind.id}|$layerFlag|$providers"
        }

    /**
     * Lenient reader: malformed layers are skipped, a layer with an unknown
     * `kind` is dropped and reported through [Decoded.unknownLayerDropped].
     */
    internal fun decodeLayersDetailed(encoded: String): Decoded {
        var unknownLayerDropped = false
        val layers = ArrayList<Layer>()
        encoded.split(';').forEach { raw ->
            if (raw.isBlank()) return@forEach
            val parts = raw.split('|')
            if (parts.size < 2) return@forEach
            val kind = LayerKind.byId(parts[0].trim())
            if (kind == null) {
                unknownLayerDropped = true
                return@forEach
            }
            layers +=
                Layer(
                    kind = kind,
                    enabled = parts[1].trim() == "1",
                    providers = parts.getOrNull(2).orEmpty().split(',').mapNotNull(::decodeProvider),
                )
        }
        return Decoded(layers, unknownLayerDropped)
    }

    internal fun decodeLayers(encoded: String): List<Layer> = decodeLayersDetailed(encoded).layers

    /** Decoded layers plus whether a layer of unknown kind was dropped. */
    internal data class Decoded(
        val layers: List<Layer>,
        val unknownLayerDropped: Boolean,
    )

    private fun decodeProvider(raw: String): ProviderRef? {
        if (raw.isBlank()) return null
        val parts = raw.split('@')
        val id = parts[0]
        // Anything but an explicit `0` counts as enabled; an unparseable order becomes 0.
        return ProviderRef(
            id = if (id.startsWith("$CUSTOM_PROVIDER_ID~")) CUSTOM_PROVIDER_ID else id.trim(),
            custom = id.takeIf { it.startsWith("$CUSTOM_PROVIDER_ID~") }?.removePrefix("$CUSTOM_PROVIDER_ID~"),
            enabled = parts.getOrNull(1)?.trim() != "0",
            order = parts.getOrNull(2)?.trim()?.toIntOrNull() ?: 0,
        )
    }

    /** Whether [value] is an IPv4/IPv6 literal, as judged by [HostForm]. */
    internal fun isIpLiteral(value: String?): Boolean = HostForm.isIpLiteral(value)

    // -- Vocabulary -----------------------------------------------------------

    enum class LayerKind(val id: String) {
        DOH("doh"),
        DOT("dot"),
        PLAIN("plain");

        companion object {
            fun byId(id: String): LayerKind? = entries.firstOrNull { it.id == id }
        }
    }

    /**
     * The builtin providers. [supportsPlain] tells whether the provider can
     * serve the `plain` layer; DoH and DoT are always supported.
     */
    enum class BuiltinProvider(val id: String, val supportsPlain: Boolean) {
        CLOUDFLARE("cloudflare", true),
        GOOGLE("google", true),
        QUAD9("quad9", true),
        MULLVAD("mullvad", false),
        CONTROLD("controld", true);

        fun supports(layer: LayerKind): Boolean =
            when (layer) {
                LayerKind.DOH, LayerKind.DOT -> true
                LayerKind.PLAIN -> supportsPlain
            }

        companion object {
            fun byId(id: String): BuiltinProvider? = entries.firstOrNull { it.id == id }
        }
    }

    data class State(
        val masterEnabled: Boolean = true,
        val layers: List<Layer> = defaultLayers(),
        val nameBudgetMs: Int = NAME_BUDGET_DEFAULT_MS,
        val attemptTimeoutMs: Int = ATTEMPT_TIMEOUT_DEFAULT_MS,
        val headStartMs: Int = HEAD_START_DEFAULT_MS,
        /**
         * The stored chain contained a `layer.kind` unknown to this build;
         * [normalize] reports it as [Rule.DROP_UNKNOWN_LAYER].
         */
        val unknownLayerDropped: Boolean = false,
    ) {
        /**
         * There is at least one enabled layer with at least one enabled
         * provider; [validate] reports `CHAIN_EMPTY` otherwise.
         */
        val hasLiveProvider: Boolean
            get() = layers.any { it.enabled && it.providers.any { p -> p.enabled } }
    }

    /** One transport layer of the chain with its ordered providers. */
    data class Layer(
        val kind: LayerKind,
        val enabled: Boolean = true,
        val providers: List<ProviderRef> = emptyList(),
    )

    data class ProviderRef(
        /** [BuiltinProvider.id] or [CUSTOM_PROVIDER_ID]. */
        val id: String,
        /** Address (IPv4/IPv6 literal) for [CUSTOM_PROVIDER_ID]. */
        val custom: String? = null,
        val enabled: Boolean = true,
        val order: Int = 0,
    ) {
        val isCustom: Boolean get() = id == CUSTOM_PROVIDER_ID

        /** builtin = id; custom = address. */
        val dedupKey: String get() = if (isCustom) custom.orEmpty() else id
    }

    /** A strict validation finding. */
    data class Issue(
        val problem: Problem,
        /** The setting key or layer/provider locator the issue refers to. */
        val field: String,
        val message: String,
    )
}

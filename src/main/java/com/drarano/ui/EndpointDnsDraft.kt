/*
 * Keeps an immutable EndpointDnsSettings.State snapshot for a dialog and swaps in a modified copy
 * on each edit, so callers read state again after every call. Toggle and budget setters copy a
 * single field. Provider edits go through editProviders, which rewrites only the matching layer
 * and resets each provider's order to its list position. addCustomProvider runs its checks in
 * sequence and returns the first Issue, or appends the address and returns null; validate hands
 * the whole snapshot to EndpointDnsSettings.validate.
 */
package com.drarano.ui

import com.drarano.db.EndpointDnsSettings

/**
 * Редактор настроек DNS оконечности в состоянии диалога.
 */
class EndpointDnsDraft(initial: EndpointDnsSettings.State) {

    /**
     * Only this class can assign state, and each method replaces the whole snapshot rather than
     * mutating it.
     */
    var state: EndpointDnsSettings.State = initial
        private set

    // --- Переключатели ---

    fun setMasterEnabled(enabled: Boolean) {
        state = state.copy(masterEnabled = enabled)
    }

    /**
     * If no layer has this kind, every layer is kept as is and the call has no visible effect.
     */
    fun setLayerEnabled(kind: EndpointDnsSettings.LayerKind, enabled: Boolean) {
        state = state.copy(
            layers = state.layers.map { if (it.kind == kind) it.copy(enabled = enabled) else it },
        )
    }

    /** Провайдеры слоя; пустой список, если слоя нет. */
    fun providersOf(kind: EndpointDnsSettings.LayerKind): List<EndpointDnsSettings.ProviderRef> =
        state.layers.firstOrNull { it.kind == kind }?.providers.orEmpty()

    // --- Провайдеры ---

    fun setProviderEnabled(kind: EndpointDnsSettings.LayerKind, index: Int, enabled: Boolean) {
        // An out-of-range index leaves the list untouched, but editProviders still renumbers it
        // and replaces the state.
        editProviders(kind) { list ->
            if (index !in list.indices) return@editProviders list
            list.toMutableList().also { it[index] = it[index].copy(enabled = enabled) }
        }
    }

    /** Переместить провайдер с позиции [from] на позицию [to]. */
    fun moveProvider(kind: EndpointDnsSettings.LayerKind, from: Int, to: Int) {
        editProviders(kind) { list ->
            if (from !in list.indices || to !in list.indices || from == to) return@editProviders list
            // The element is removed before insertion, so to indexes the shortened list: [A,B,C]
            // with from 0 and to 2 becomes [B,C] and then [B,C,A].
            list.toMutableList().apply { add(to, removeAt(from)) }
        }
    }

    fun removeProvider(kind: EndpointDnsSettings.LayerKind, index: Int) {
        editProviders(kind) { list ->
            if (index !in list.indices) return@editProviders list
            // Later providers shift down one place, and editProviders gives them new order values.
            list.toMutableList().apply { removeAt(index) }
        }
    }

    // --- Свой резолвер (только plain) ---

    /** Доступно ли добавление своего DNS в этот слой (только plain, не более одного своего и не более 5 провайдеров). */
    fun canAddCustomProvider(kind: EndpointDnsSettings.LayerKind): Boolean {
        if (kind != EndpointDnsSettings.LayerKind.PLAIN) return false
        val providers = providersOf(kind)
        // Repeats the layer, existing-custom and size checks of addCustomProvider, but does not
        // check the address.
        return providers.none { it.isCustom } && providers.size < EndpointDnsSettings.MAX_PROVIDERS_PER_LAYER
    }

    /** Добавить свой DNS, или вернуть причину отказа. */
    fun addCustomProvider(kind: EndpointDnsSettings.LayerKind, descriptor: String): EndpointDnsSettings.Issue? {
        // Built before any check from the index the new provider would get, so a layer with two
        // providers yields "layer.<id>.provider.2"; the size-limit issue uses the layer path
        // instead.
        val path = "layer.${kind.id}.provider.${providersOf(kind).size}"

        if (kind != EndpointDnsSettings.LayerKind.PLAIN) {
            return EndpointDnsSettings.Issue(
                EndpointDnsSettings.Problem.CUSTOM_NOT_PLAIN,
                path,
                "Свой резолвер поддерживается только в слое plain",
            )
        }
        // Surrounding whitespace is dropped before the IP check, and the trimmed form is what gets
        // stored.
        val ip = descriptor.trim()
        if (!EndpointDnsSettings.isIpLiteral(ip)) {
            return EndpointDnsSettings.Issue(
                EndpointDnsSettings.Problem.CUSTOM_NOT_LITERAL,
                path,
                "Свой резолвер задаётся только IP-адресом",
            )
        }
        val providers = providersOf(kind)
        if (providers.any { it.isCustom }) {
            return EndpointDnsSettings.Issue(
                EndpointDnsSettings.Problem.CUSTOM_TOO_MANY,
                path,
                "В слое не более 1 своего резолвера",
            )
        }
        if (providers.size >= EndpointDnsSettings.MAX_PROVIDERS_PER_LAYER) {
            return EndpointDnsSettings.Issue(
                EndpointDnsSettings.Problem.LAYER_TOO_MANY_PROVIDERS,
                "layer.${kind.id}",
                "В слое не более 5 провайдеров",
            )
        }
        if (providers.any { it.isCustom && it.custom == ip }) {
            return EndpointDnsSettings.Issue(
                EndpointDnsSettings.Problem.DUPLICATE_PROVIDER,
                path,
                "Провайдер уже добавлен в этот слой",
            )
        }
        // The new provider is added last and enabled, and renumbering sets its order to its index.
        editProviders(kind) { list ->
            list + EndpointDnsSettings.ProviderRef("custom", ip, enabled = true)
        }
        return null
    }

    // --- Бюджеты ---

    fun setNameBudgetMs(value: Int) {
        // These three setters store the value as given and check no bounds.
        state = state.copy(nameBudgetMs = value)
    }

    fun setAttemptTimeoutMs(value: Int) {
        state = state.copy(attemptTimeoutMs = value)
    }

    fun setHeadStartMs(value: Int) {
        state = state.copy(headStartMs = value)
    }

    /** Текущие ошибки состояния. */
    fun validate(): List<EndpointDnsSettings.Issue> = EndpointDnsSettings.validate(state)

    /** Применить [edit] к списку провайдеров слоя и перенумеровать индексы по позиции в списке. */
    private fun editProviders(
        kind: EndpointDnsSettings.LayerKind,
        edit: (List<EndpointDnsSettings.ProviderRef>) -> List<EndpointDnsSettings.ProviderRef>,
    ) {
        state = state.copy(
            layers = state.layers.map { layer ->
                if (layer.kind != kind) {
                    layer
                } else {
                    // Order always matches position after an edit, so [B,C,A] gets orders 0, 1 and
                    // 2.
                    val renumbered = edit(layer.providers).mapIndexed { i, p -> p.copy(order = i) }
                    layer.copy(providers = renumbered)
                }
            },
        )
    }
}

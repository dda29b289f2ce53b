/*
 * Rewrites a client configuration document by replacing only the spans that DocumentLocator marks,
 * which are node hosts and their derived fields, using a host-to-address map resolved beforehand.
 * prepare passes locator rejections and degradations straight through and hands Located results to
 * substitute. substitute checks the endpoints against LiftPredicate, plans edits, sorts them,
 * rejects overlaps, splices everything in one pass and then checks the output size. The sorted
 * plan is returned alongside the prepared config, so callers can see exactly which ranges changed.
 */
package com.drarano.dnsresolve

import com.drarano.engine.PreparedConfig
import com.drarano.parsing.HostForm
import kotlin.collections.sortedWith
import kotlin.comparisons.compareBy

/**
 * Подстановщик: берёт документ клиента и заменяет только размеченные [DocumentLocator] места —
 * адреса узлов и их производные поля — по предварительно разрешённой таблице host→адрес.
 * Остальной текст документа сохраняется как есть.
 *
 * Поток: locate → список [PlannedEdit] → проверка перекрытий → склейка на StringBuilder →
 * проверка размера итогового документа.
 */
object DocumentPreparation {
    fun prepare(
        document: String,
        dialect: ConfigDialect,
        engine: PreparedConfig.EngineKind,
        resolution: Map<String, String>,
        limits: DocumentLimits = DocumentLimits.DEFAULT,
    ): PrepareOutcome {
        // Only a Located outcome reaches substitution; the other two keep their reason and detail
        // unchanged.
        return when (val located = DocumentLocator.locate(document, dialect, limits)) {
            is LocateOutcome.Rejected -> PrepareOutcome.Rejected(located.reason, located.detail)
            is LocateOutcome.Degraded -> PrepareOutcome.Degraded(located.reason, located.detail)
            is LocateOutcome.Located -> substitute(document, engine, located.endpoints, resolution, limits)
        }
    }

    private fun substitute(
        document: String,
        engine: PreparedConfig.EngineKind,
        endpoints: List<LocatedEndpoint>,
        resolution: Map<String, String>,
        limits: DocumentLimits,
    ): PrepareOutcome {
        val edits = ArrayList<PlannedEdit>()
        // Узел удовлетворён, если это пользовательский литерал или его host есть в таблице разрешения.
        when (val verdict = LiftPredicate.evaluate(endpoints) { ep -> ep.isUserLiteral || ep.host in resolution }) {
            is LiftPredicate.Verdict.Success -> Unit
            is LiftPredicate.Verdict.Failure ->
                return PrepareOutcome.Rejected(RejectReason.MANDATORY_ENDPOINT_UNRESOLVED, verdict.detail)
        }
        for (endpoint in endpoints) {
            // A literal endpoint also skips its derived fields, since the continue comes before
            // the derived loop.
            if (endpoint.isUserLiteral) continue // пользовательский литерал не трогаем
            val ip = resolution[endpoint.host]
            // Because of the continue, an unresolved host gets only its host edit, and its derived
            // fields are never planned.
            if (ip == null) {
                // Неразрешённый host заменяется адресом из TEST-NET-1.
                edits +=
                    PlannedEdit(endpoint.hostRange, hostText(endpoint, "192.0.2.1"), EditPurpose.HOST_UNREACHABLE, endpoint.nodeName)
                continue
            }
            // Производные поля планируются до host; затем все правки вместе сортируются
            // и проверяются на перекрытия.
            for (derived in endpoint.derived) {
                // Here `continue` is used inside a when expression. KEEP adds no edit, while
                // IMPOSSIBLE abandons the whole preparation and discards every edit planned so
                // far. FILL and MATERIALIZE insert the original host name, not the resolved
                // address.
                edits += when (derived.kind) {
                    DerivedSiteKind.KEEP -> continue
                    DerivedSiteKind.FILL ->
                        PlannedEdit(derived.range, fill(derived, endpoint.host), EditPurpose.DERIVED_FILL, derived.field)
                    DerivedSiteKind.MATERIALIZE ->
                        PlannedEdit(derived.range, fill(derived, endpoint.host), EditPurpose.DERIVED_MATERIALIZE, derived.field)
                    DerivedSiteKind.IMPOSSIBLE -> return PrepareOutcome.Rejected(
                        RejectReason.MATERIALIZATION_IMPOSSIBLE,
                        "производное поле ${derived.field} узла ${endpoint.nodeName} обязано нести доменное имя, но в этой форме документа его негде разместить",
                    )
                }
            }
            edits += PlannedEdit(endpoint.hostRange, hostText(endpoint, ip), EditPurpose.HOST, endpoint.nodeName)
        }
        // Edits are ordered by start, then by end, so that applyEdits can walk them left to right.
        // For example, 15..25 and 10..20 become 10..20, 15..25.
        val sorted = edits.sortedWith(compareBy({ it.range.start }, { it.range.endExclusive }))
        // Only neighbouring edits in the sorted order are compared, and a collision is reported as
        // FORM_OUT_OF_SUBSET.
        overlap(sorted)?.let { return PrepareOutcome.Rejected(RejectReason.FORM_OUT_OF_SUBSET, it) }

        val output = applyEdits(document, sorted)
        // The size limit applies to the spliced result, so derived-field insertions count towards
        // it.
        limits.rejectIfOversized(output)?.let { return PrepareOutcome.Rejected(it.reason, it.detail) }
        // Only host edits are counted. For example, one resolved node with a FILL field plus one
        // unresolved node gives three edits but two substitutions.
        val substituted = sorted.count { it.purpose == EditPurpose.HOST || it.purpose == EditPurpose.HOST_UNREACHABLE }
        return PrepareOutcome.Prepared(
            config =
                PreparedConfig.substituted(
                    engine = engine,
                    document = output,
                    substitutions = substituted,
                ),
            edits = sorted,
        )
    }

    /**
     * Если host записан слитно с портом (host:port), IPv6-литерал берётся в `[...]`.
     */
    private fun hostText(endpoint: LocatedEndpoint, literal: String): String {
        // When the host is not glued to a port, even an IPv6 address is returned bare.
        if (!endpoint.hostIsGlued) return literal
        // A value that HostForm cannot read as an address is returned as given.
        val address = HostForm.literalAddressOrNull(literal) ?: return literal
        return if (address.contains(':')) "[$address]" else literal
    }

    // Подставляет исходное имя host в шаблон производного поля; без шаблона — само имя.
    private fun fill(derived: DerivedSite, originalHost: String): String =
        (derived.insertTemplate ?: "%HOST%").replace("%HOST%", originalHost)

    /**
     * Returns the detail for the first overlapping neighbour pair, or null. With zero or one edit
     * the loop never runs.
     */
    private fun overlap(sorted: List<PlannedEdit>): String? {
        for (index in 1 until sorted.size) {
            val prev = sorted[index - 1]
            val next = sorted[index]
            if (prev.range.overlaps(next.range)) {
                return "диапазоны изменения пересекаются: ${prev.field} ${prev.range.start}..${prev.range.endExclusive} " +
                    "и ${next.field} ${next.range.start}..${next.range.endExclusive}"
            }
        }
        return null
    }

    /**
     * Expects the plan to be sorted, non-overlapping and within the document; the cursor copies
     * the untouched text between edits. For example, "a=host;" with an edit at 2..6 gives "a=" +
     * replacement + ";".
     */
    internal fun applyEdits(document: String, plan: List<PlannedEdit>): String {
        val builder = StringBuilder(document.length + 64)
        var cursor = 0
        for (edit in plan) {
            builder.append(document, cursor, edit.range.start)
            builder.append(edit.replacement)
            cursor = edit.range.endExclusive
        }
        // This copies the tail after the last edit. An empty plan yields the document itself,
        // copied.
        builder.append(document, cursor, document.length)
        return builder.toString()
    }
}

/*
 * Maps the ways a lift attempt can end to a TuneLiftOutcome. sourceOf first turns a thrown
 * exception into a LiftSource, and classify then picks an outcome for each source. Core answer
 * text is matched against fixed prefixes and markers in coreText. Every path ends in the private
 * builders failFast, coverNotBuilt, technical or of. Each of these builders fills a
 * LiftObservation and hands it to TuneOutcome.classify, so the outcome class comes from that call
 * and the string argument only becomes the source tag.
 */
package com.drarano.tune

import android.os.DeadObjectException

import com.drarano.DiagSanitizer
import com.drarano.EngineBindFailed
import com.drarano.LiftDeferred
import com.drarano.MihomoLib
import com.drarano.ResolveFailureDecision
import com.drarano.ResolveFailureKind
import com.drarano.ResolveStageFailure
import com.drarano.engine.CoreStartRefused
import com.drarano.engine.MaskingCarrierProducer
import com.drarano.engine.MaskingPreflightRefused
import com.drarano.engine.MihomoDocumentRefused
import com.drarano.engine.ProtectedEgressRefused

object TuneLiftOutcomeClassifier {
    /**
     * These are matched with startsWith against the full, unstripped start answer, so the "proxy "
     * entry catches any per-proxy error that the masking checks did not claim.
     */
    val PARSE_FORMS: List<String> = listOf(
        "yaml: ",
        "decrypt config error: ",
        "proxy ",
        "rules[",
    )

    private const val CARRIER_UNREADABLE = "config carrier unreadable"
    private const val TUN_FAILED = "TUN listener failed to start"
    private val PROXY_ENTRY = Regex("^proxy \\d+: ")
    /**
     * Matches either "masking: " or "masking preflight (4a): " at the start of the text.
     */
    private val MASKING_FORM = Regex("^masking(?: preflight \\(4a\\))?: ")
    private const val MULTIPLE_MASKED = ">=2 masking-enabled"
    private val CARRIER_MAP_DEFECTS = listOf("resolves to >1 WG-outbound", "resolves to no WG-outbound")
    private const val PROTECTED_EGRESS = "protected-egress not confirmed"
    private const val ENDPOINT_RESOLVE = "resolve endpoint domain"

    /**
     * The endpoint host is wrapped as a DNS cause up front, because the resolve stage, both core
     * answers and the fact path can all report it.
     */
    fun classify(source: LiftSource, endpointHost: String): TuneLiftOutcome {
        val endpointRefused = FailFastCause.Dns(endpointHost)
        return when (source) {
            // This builds the same all-false observation as ReadinessExpired, and only the
            // networkAbsent flag and the tag tell the two apart.
            LiftSource.NoNetwork ->
                of(LiftObservation(handshakeInWindow = false, failFast = null, coverNotBuilt = false,
                    coreReady = false, namedFailure = false, factReadWholeWindow = false), "no_network")
                    .copy(networkAbsent = true)
            is LiftSource.ResolveStage -> when (source.kind) {
                ResolveFailureKind.CHAIN_EXHAUSTED -> failFast(endpointRefused, "resolve_stage")
                ResolveFailureKind.PREPARATION_ERROR ->
                    failFast(FailFastCause.ConfigInvalid, "resolve_stage_preparation")
            }
            LiftSource.DocumentUnbuildable -> failFast(FailFastCause.ConfigInvalid, "document")
            is LiftSource.CarrierRejected -> when (source.kind) {
                MaskingCarrierProducer.Kind.MULTIPLE_MASKED ->
                    failFast(FailFastCause.MaskingConflict, "carrier_producer:multiple_masked")
                MaskingCarrierProducer.Kind.EMPTY_CARRIER,
                MaskingCarrierProducer.Kind.AMBIGUOUS_CARRIER,
                MaskingCarrierProducer.Kind.UNSUPPORTED_FORM,
                MaskingCarrierProducer.Kind.NAME_COLLISION ->
                    technical("carrier_producer:${source.kind.name.lowercase()}")
            }
            is LiftSource.MaskingAnswer -> coreText(source.text, endpointRefused, "apply_masking", isStart = false)
            is LiftSource.StartAnswer -> coreText(source.text, endpointRefused, "mihomo_start", isStart = true)
            LiftSource.CoverDomainRejected -> coverNotBuilt("cover_domain")
            LiftSource.ReadinessExpired ->
                of(LiftObservation(handshakeInWindow = false, failFast = null, coverNotBuilt = false,
                    coreReady = false, namedFailure = false, factReadWholeWindow = false), "readiness")
            LiftSource.ProtectedEgressFailed -> technical("protected_egress")
            LiftSource.EngineDied -> technical("engine_died")
            LiftSource.LiftSecretsNotPersisted -> technical("lift_secrets_not_persisted")
            is LiftSource.Fact -> fact(source, endpointRefused)
            is LiftSource.Other -> technical("other")
        }
    }

    /**
     * The first branch whose type matches wins. Any exception not listed falls through to the
     * cause-chain search below.
     */
    fun sourceOf(e: Throwable): LiftSource = when (e) {
        is LiftDeferred -> LiftSource.NoNetwork
        is ResolveStageFailure -> LiftSource.ResolveStage(ResolveFailureDecision.classify(e.reason))
        is TuneDocumentUnbuildable -> LiftSource.DocumentUnbuildable
        is MihomoDocumentRefused -> LiftSource.DocumentUnbuildable
        is MaskingCarrierProducer.RejectedException -> LiftSource.CarrierRejected(e.kind)
        is MaskingPreflightRefused -> LiftSource.MaskingAnswer(e.answer)
        is CoreStartRefused -> LiftSource.StartAnswer(e.answer)
        is ProtectedEgressRefused -> LiftSource.ProtectedEgressFailed
        is EngineBindFailed -> LiftSource.ReadinessExpired
        is DiagSanitizer.LiftSecretsNotPersisted -> LiftSource.LiftSecretsNotPersisted
        else -> {
            // Look through at most 16 levels of causes for a dead binder.
            val wrapsDeadEngine = generateSequence(e) { it.cause }.take(16)
                .any { it is DeadObjectException }
            if (wrapsDeadEngine) LiftSource.EngineDied else LiftSource.Other(e)
        }
    }

    /**
     * The checks run in a fixed order, and masking-specific markers are tested before the generic
     * endpoint check. Apply-masking answers that reach no masking or endpoint rule end as
     * unrecognised without trying the start-only prefixes.
     */
    private fun coreText(text: String, endpointRefused: FailFastCause, where: String, isStart: Boolean): TuneLiftOutcome {
        // Strips a leading "proxy N: " label, so "proxy 3: masking: >=2 masking-enabled ..."
        // becomes "masking: >=2 masking-enabled ..." and ends as a MaskingConflict fail-fast.
        val carrierText = PROXY_ENTRY.find(text)?.let { text.substring(it.range.last + 1) } ?: text
        val isMaskingForm = MASKING_FORM.containsMatchIn(carrierText)
        if (isMaskingForm && carrierText.contains(MULTIPLE_MASKED)) {
            return failFast(FailFastCause.MaskingConflict, "$where:multiple_masked")
        }
        if (isMaskingForm && CARRIER_MAP_DEFECTS.any { carrierText.contains(it) }) {
            return technical("$where:carrier_map")
        }
        if (isMaskingForm && carrierText.contains(PROTECTED_EGRESS)) {
            return technical("$where:protected_egress")
        }
        // This check is not gated on the masking form, so a bare "resolve endpoint domain ..."
        // answer from either stage becomes a DNS fail-fast on the endpoint host.
        if (carrierText.startsWith(ENDPOINT_RESOLVE)) {
            return failFast(endpointRefused, "$where:endpoint_resolve")
        }
        // Any masking-form text that none of the markers above matched is treated as the cover not
        // being built.
        if (isMaskingForm) {
            return coverNotBuilt("$where:masking")
        }
        if (!isStart) {
            return technical("$where:unrecognised")
        }
        // These start-only checks read the original text, so a "proxy N: " label is not stripped
        // here.
        if (text.startsWith(TUN_FAILED)) return technical("$where:tun")
        if (text.startsWith(CARRIER_UNREADABLE)) return technical("$where:carrier_unreadable")
        if (PARSE_FORMS.any { text.startsWith(it) }) {
            return failFast(FailFastCause.ConfigInvalid, "$where:parse")
        }
        return technical("$where:unrecognised")
    }

    private fun fact(source: LiftSource.Fact, endpointRefused: FailFastCause): TuneLiftOutcome =
        when (val f = source.fact) {
            is MihomoLib.HandshakeFact.Handshake -> if (source.inWindow) {
                of(LiftObservation(handshakeInWindow = true, failFast = null, coverNotBuilt = false,
                    coreReady = true, namedFailure = false, factReadWholeWindow = true), "fact:handshake")
            } else {
                of(LiftObservation(handshakeInWindow = false, failFast = null, coverNotBuilt = false,
                    coreReady = source.coreReady, namedFailure = false,
                    factReadWholeWindow = source.factReadWholeWindow), "fact:handshake_outside_window")
            }
            MihomoLib.HandshakeFact.None ->
                of(LiftObservation(handshakeInWindow = false, failFast = null, coverNotBuilt = false,
                    coreReady = source.coreReady, namedFailure = false,
                    factReadWholeWindow = source.factReadWholeWindow), "fact:none")
            is MihomoLib.HandshakeFact.Unavailable -> {
                // Only an init failure during resolve becomes a fail-fast. Every other reason is
                // technical, and the lowercased reason name goes into the tag.
                if (f.reason == MihomoLib.HandshakeFact.Reason.INIT_FAILED_RESOLVE) {
                    failFast(endpointRefused, "fact:init_failed_resolve")
                } else {
                    technical("fact:unavailable_${f.reason.name.lowercase()}")
                }
            }
        }

    /**
     * The cause is set both in the observation and on the returned outcome, because of leaves
     * failFast null.
     */
    private fun failFast(cause: FailFastCause, source: String): TuneLiftOutcome =
        of(LiftObservation(handshakeInWindow = false, failFast = cause, coverNotBuilt = false,
            coreReady = false, namedFailure = true, factReadWholeWindow = false), source)
            .copy(failFast = cause)

    private fun coverNotBuilt(source: String): TuneLiftOutcome =
        of(LiftObservation(handshakeInWindow = false, failFast = null, coverNotBuilt = true,
            coreReady = false, namedFailure = true, factReadWholeWindow = false), source)

    /**
     * Unlike the other failure builders, this one reports the core as ready while still marking a
     * named failure.
     */
    private fun technical(source: String): TuneLiftOutcome =
        of(LiftObservation(handshakeInWindow = false, failFast = null, coverNotBuilt = false,
            coreReady = true, namedFailure = true, factReadWholeWindow = false), source)

    private fun of(o: LiftObservation, source: String): TuneLiftOutcome =
        TuneLiftOutcome(cls = TuneOutcome.classify(o), source = source)
}

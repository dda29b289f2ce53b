package com.drarano.tune

import com.drarano.MihomoLib
import com.drarano.ResolveFailureKind
import com.drarano.engine.MaskingCarrierProducer

/**
 * Everything a lift ladder can read from on a rung. The [Fact]s carry a
 * [MihomoLib.HandshakeFact]; the other variants name the failures a lift can
 * report instead.
 */
sealed interface LiftSource {

    /** A handshake fact, with whether it was read in the window, whether the core was ready, and whether the whole window was read. */
    data class Fact(val fact: MihomoLib.HandshakeFact, val inWindow: Boolean = false, val coreReady: Boolean = true, val factReadWholeWindow: Boolean = false) : LiftSource

    /** The lift's secrets were not persisted. */
    data object LiftSecretsNotPersisted : LiftSource

    /** The installed connect-resolver could not build the profile document. */
    data object DocumentUnbuildable : LiftSource

    /** A connect resolve stage failed with [kind]. */
    data class ResolveStage(val kind: ResolveFailureKind) : LiftSource

    /** A start answer, carried as its text. */
    data class StartAnswer(val text: String) : LiftSource

    /** A masking carrier of [kind] was rejected. */
    data class CarrierRejected(val kind: MaskingCarrierProducer.Kind) : LiftSource

    /** The cover domain was rejected. */
    data object CoverDomainRejected : LiftSource

    /** The readiness window closed before a fact arrived. */
    data object ReadinessExpired : LiftSource

    /**
     * Carries no detail, so every protected egress failure looks the same to the ladder reading
     * it.
     */
    data object ProtectedEgressFailed : LiftSource

    /** A masking answer, carried as its text. */
    data class MaskingAnswer(val text: String) : LiftSource

    /**
     * The engine died; unlike [Other], no cause is carried, so each such failure compares equal.
     */
    data object EngineDied : LiftSource

    /**
     * No network was available; a single object, so it carries no detail about which network.
     */
    data object NoNetwork : LiftSource

    /** Any other failure, carried as its [error]. */
    data class Other(val error: Throwable) : LiftSource
}

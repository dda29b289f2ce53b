package com.drarano.engine.raw

import com.drarano.db.Engine
import com.drarano.engine.LiftSnapshot

/**
 * What the renderer inserts into the hand-written document: the listener names,
 * the share-listener port, and the outbound tags to add.
 */
data class InsertionSet(
    /** Test-listener name when requested, otherwise null. */
    val testListener: String?,
    /** Share-listener name when «поделиться» is on, otherwise null. */
    val shareListener: String?,
    /** Share port of the mode when the share listener exists. */
    val sharePort: Int?,
    /** Role outbounds to insert. Empty unless Applied, on mihomo, and for roles the config already closes. */
    val roleOutbounds: Set<String>,
    /** Neighbor outbound tags to insert; empty unless Applied. */
    val connOutbounds: Set<String>
) {
    /** Built-in outbound roles: the config tag and the native protocol per core. */
    enum class Role(val tag: String, val xray: String, val singbox: String) {
        DIRECT("direct", "freedom", "direct"),
        BLOCK("block", "blackhole", "block")
    }

    companion object {
        const val JSON_TEST_LISTENER = "socks-test-in"
        const val JSON_SHARE_LISTENER = "socks-proxy-in"
        const val MIHOMO_TEST_LISTENER = "shimmer-test"
        const val MIHOMO_SHARE_LISTENER = "shimmer-external"

        const val ROLE_DIRECT_TAG = "shimmer-direct"
        const val ROLE_BLOCK_TAG = "shimmer-block"

        fun of(
            shape: RawDocumentShape,
            state: RawPrepState,
            testListener: Boolean,
            share: LiftSnapshot?,
            shareSuppressed: Boolean,
            neighborTags: Collection<String>
        ): InsertionSet {
            val mihomo = shape.engine == Engine.MIHOMO
            // The share listener exists only when the mode shares and sharing is not suppressed.
            val shareRequired = share != null && share.mode.hasShare && !shareSuppressed
            return InsertionSet(
                testListener = testListener.takeIf { it }
                    ?.let { if (mihomo) MIHOMO_TEST_LISTENER else JSON_TEST_LISTENER },
                shareListener = shareRequired.takeIf { it }
                    ?.let { if (mihomo) MIHOMO_SHARE_LISTENER else JSON_SHARE_LISTENER },
                sharePort = if (shareRequired) share!!.port else null,
                roleOutbounds = if (state != RawPrepState.Applied || mihomo) emptySet()
                else buildSet {
                    if (!roleClosed(shape, Role.DIRECT)) add(ROLE_DIRECT_TAG)
                    if (!roleClosed(shape, Role.BLOCK)) add(ROLE_BLOCK_TAG)
                },
                connOutbounds = if (state != RawPrepState.Applied) emptySet()
                else neighborTags.toCollection(linkedSetOf())
            )
        }

        /** True when the role needs no inserted outbound: always on mihomo, or when the config binds the role tag to its native protocol. */
        fun roleClosed(shape: RawDocumentShape, role: Role): Boolean = when {
            // mihomo never gets role outbounds inserted.
            shape.engine == Engine.MIHOMO -> true
            // A role tag held by an endpoint never closes the role, so the shimmer role tag is
            // inserted instead.
            role.tag in shape.endpointTags -> false
            else -> {
                // A tag without an outbound leaves the role open. With the config tag "direct",
                // protocol "freedom" closes DIRECT for xray, while sing-box needs "direct". Any
                // engine other than SINGBOX is compared against the xray protocol.
                val proto = shape.outboundProtocols[role.tag] ?: return false
                if (shape.engine == Engine.SINGBOX) proto == role.singbox else proto == role.xray
            }
        }
    }
}

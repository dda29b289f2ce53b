/*
 * Carries the inputs of one lift attempt and reports how it ended. Both deliver and failed
 * classify a source through TuneLiftOutcomeClassifier against the endpoint host, pass the outcome
 * to the observer, and then return it. The mutable fields are volatile so other threads can set
 * callbacks, record share suppression and retire the work.
 */
package com.drarano.tune

import com.drarano.db.ConfigEntry
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.ShareSuppression

class TuneLiftWork(
    val owner: ConfigEntry,
    val candidate: TuneSet?,
    val endpointHost: String,
    val targetTag: String,
    val snapshot: LiftSnapshot,
    private val onReady: () -> Unit = {},
    private val observer: TuneLiftObserver,
) {
    @Volatile var relift: (() -> Unit)? = null

    // Only retire() can set this, and nothing here clears it again.
    @Volatile var retired = false
        private set

    @Volatile var shareSuppression: ShareSuppression? = null

    @Volatile var onShareSuppressed: (ShareSuppression) -> Unit = {}

    // When a candidate set exists, its masking settings replace the owner's. Otherwise the owner
    // is used unchanged.
    val ownerForMasking: ConfigEntry = when (val c = candidate) {
        null -> owner
        else -> owner.copy(
            maskingEnabled = c.enabled,
            protocol = c.protocol,
            browser = c.browser,
            domain = c.domain,
            junkDelayMinMs = c.junkDelayMinMs,
            junkDelayMaxMs = c.junkDelayMaxMs,
            useIPackets = c.useIPackets,
        )
    }

    fun ready() = onReady()

    fun suppressShare(suppression: ShareSuppression) {
        // The suppression is stored before the callback runs, so the callback can read it back
        // from the field.
        shareSuppression = suppression
        onShareSuppressed(suppression)
    }

    fun deliver(source: LiftSource): TuneLiftOutcome =
        TuneLiftOutcomeClassifier.classify(source, endpointHost).also(observer::onLiftOutcome)

    // The exception is mapped to a source first, so failures reach the observer in the same way as
    // explicit sources.
    fun failed(e: Throwable): TuneLiftOutcome = deliver(TuneLiftOutcomeClassifier.sourceOf(e))

    fun retire() { retired = true }
}

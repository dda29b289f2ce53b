package com.drarano.db

import android.content.Context

import androidx.room.withTransaction

import com.drarano.AutoConnector
import com.drarano.DiagLog
import com.drarano.db.profile.ProfileDao
import com.drarano.db.profile.ProfileScope
import com.drarano.widget.ShimmerWidgetProvider

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Duplicates one config row together with the side effects that belong to it:
 *
 *  - the row itself, built by [ConfigDuplicateRule] with its profile bindings re-pointed
 *    by [ConfigDuplicateBindings], read and inserted in one transaction;
 *  - the home-widget refresh, attempted once the row exists;
 *  - the last-choice pin, decided by [LastChoicePin] and written under a
 *    compare-and-set.
 *
 * A failure before the insert commits creates nothing; a failure after it is reported as
 * [Outcome.CREATED_TAIL_INCOMPLETE]. Everything from the insert on runs inside
 * [NonCancellable].
 *
 * Each call emits one `config.duplicate` event whose payload carries only the fields
 * listed in [FIELD_NAMES].
 */
object ConfigDuplicator {

    /** A tap either minted a row, created nothing, or minted and then lost the tail. */
    enum class Outcome { NOT_CREATED, CREATED, CREATED_TAIL_INCOMPLETE }

    /**
     * Runs one duplicate operation end to end. [declareRoutingChange] is awaited only when
     * the source binds a per-connection profile; a declined declaration creates nothing.
     */
    suspend fun duplicate(
        ctx: Context,
        db: AppDatabase,
        rowEntryId: Long,
        declareRoutingChange: suspend () -> Boolean,
    ): Outcome {
        val trace = Trace()
        val appCtx = ctx.applicationContext
        val outcome = runOperation(appCtx, db, rowEntryId, declareRoutingChange, trace)
        // Runs for every returned outcome, including NOT_CREATED.
        logDuplicateEvent(trace, outcome)
        return outcome
    }

    private fun logDuplicateEvent(trace: Trace, outcome: Outcome) {
        DiagLog.info(
            EVENT,
            FIELD_SOURCE_TYPE to (trace.sourceType?.name ?: ABSENT),
            FIELD_FROM_SUBSCRIPTION to (trace.fromSubscription ?: ABSENT),
            FIELD_PROFILE_FATE to (trace.profileFate?.name ?: ABSENT),
            FIELD_APP_SPLIT_FATE to (trace.appSplitFate?.name ?: ABSENT),
            FIELD_ENGINE_FROM to when (trace.engineFromParent) {
                // True when the snapshot found a parent row whose engine applies.
                true -> ENGINE_FROM_PARENT
                false -> ENGINE_FROM_OWN
                null -> ABSENT
            },
            FIELD_ENGINE_DIVERGES to (trace.engineDiverges ?: ABSENT),
            FIELD_PIN to (trace.pin?.name ?: ABSENT),
            FIELD_PIN_WRITTEN to (trace.pinWritten ?: ABSENT),
            FIELD_NOTIFY_FAILED to (trace.notifyFailed ?: ABSENT),
            FIELD_OUTCOME to outcome.name,
        )
    }

    private suspend fun runOperation(
        appCtx: Context,
        db: AppDatabase,
        rowEntryId: Long,
        declareRoutingChange: suspend () -> Boolean,
        trace: Trace,
    ): Outcome {
        // Everything here runs BEFORE the commit - failures cannot be a tail loss.
        val prelude = try {
            // Exceptions from the declaration callback are caught here too and count as "not
            // created".
            readPrelude(appCtx, db, rowEntryId, declareRoutingChange, trace)
        } catch (e: CancellationException) {
            // Cancellation before the commit is rethrown rather than reported as NOT_CREATED, so
            // the closing event is then never logged.
            throw e
        } catch (_: Exception) {
            null
        } ?: return Outcome.NOT_CREATED

        val declarationRequired = prelude.declarationRequired
        val flagBefore = prelude.flagBefore
        val prevTargetId = prelude.prevTargetId

        // From here on, cancelling the caller can no longer abandon an insert half-way or skip the
        // widget refresh and pin for a row that exists.
        return withContext(NonCancellable) {
            // Commit scope: re-read the source and insert the copy in one transaction.
            // A throw here means "not created".
            val createdId = try {
                db.withTransaction {
                    // The source is read again inside the transaction because the declaration
                    // prompt suspended outside it, and the row may have changed or been deleted
                    // meanwhile.
                    val snapshot = ConfigDuplicateSource.read(db.configDao(), rowEntryId)
                        ?: return@withTransaction NO_COPY
                    // The source's routing posture must still be the one the declaration
                    // was (or was not) asked for.
                    if (routingChangeMustBeDeclared(snapshot.source, db.profileDao()) !=
                        declarationRequired
                    ) {
                        // If the profile binding gained or lost per-connection scope since the
                        // prompt, the user's answer no longer applies, so nothing is created.
                        return@withTransaction NO_COPY
                    }
                    val bindings = ConfigDuplicateBindings.resolveCarriedBindings(
                        snapshot.source, db.profileDao(), db.appSplitProfileDao(),
                    )
                    // These trace fields stay set even if the insert below throws, so a
                    // NOT_CREATED event can still carry binding fates.
                    trace.profileFate = bindings.profileFate
                    trace.appSplitFate = bindings.appSplitProfileFate
                    trace.engineFromParent = snapshot.parent != null
                    trace.engineDiverges = snapshot.enginePreferenceDiverges
                    val row = ConfigDuplicateRule.build(
                        source = snapshot.source,
                        effectiveEngine = snapshot.effectiveEngine,
                        carriedProfileId = bindings.profileId,
                        carriedAppSplitProfileId = bindings.appSplitProfileId,
                    )
                    db.configDao().insert(row)
                }
            } catch (_: Exception) {
                NO_COPY
            }
            // This relies on insert never returning 0 for a real row.
            if (createdId == NO_COPY) return@withContext Outcome.NOT_CREATED

            // Tail scope - the row exists; nothing below may turn this into "not created".

            // Widget refresh first; a failure here ends the tail.
            try {
                ShimmerWidgetProvider.refreshAll(appCtx)
                trace.notifyFailed = false
            } catch (_: Exception) {
                trace.notifyFailed = true
                // Returning here skips the pin entirely, so `pin` and `pin_written` are logged as
                // ABSENT.
                return@withContext Outcome.CREATED_TAIL_INCOMPLETE
            }

            // Create-time pin of the previous last choice.
            try {
                val (decision, written) = pinPreviousChoice(
                    appCtx, db, createdId, flagBefore, prevTargetId,
                )
                trace.pin = decision
                trace.pinWritten = written
            } catch (_: Exception) {
                return@withContext Outcome.CREATED_TAIL_INCOMPLETE
            }
            Outcome.CREATED
        }
    }

    /** Decision inputs captured pre-commit: declaring, the stored last choice, and the previous auto target. */
    private class Prelude(
        val declarationRequired: Boolean,
        val flagBefore: Long,
        val prevTargetId: Long?,
    )

    /**
     * Reads the source, asks for the routing-change declaration when required, and
     * captures the pin-decision inputs. Returns null when the operation must end here -
     * the source is gone, or the declaration was declined.
     */
    private suspend fun readPrelude(
        appCtx: Context,
        db: AppDatabase,
        rowEntryId: Long,
        declareRoutingChange: suspend () -> Boolean,
        trace: Trace,
    ): Prelude? {
        val snapshot = ConfigDuplicateSource.read(db.configDao(), rowEntryId) ?: return null
        trace.sourceType = snapshot.source.type
        /**
         * Based on the parent id alone, whereas `engine_from` depends on whether the parent row
         * was actually found, so the two can disagree.
         */
        trace.fromSubscription = snapshot.source.parentId != null
        val declarationRequired = routingChangeMustBeDeclared(snapshot.source, db.profileDao())
        if (declarationRequired && !declareRoutingChange()) return null
        /**
         * Captured before the insert so the pin decision can compare it with the value read after
         * the commit.
         */
        val flagBefore = SettingsStore.lastConnectedEntryId(appCtx)
        val prevTargetId = AutoConnector.chooseForHeuristicLift(
            appCtx, db.configDao().getAll(), flagBefore,
        )?.id
        return Prelude(declarationRequired, flagBefore, prevTargetId)
    }

    /**
     * Decides the last-choice pin for the new copy and, when the decision writes the
     * previous target back, does so through
     * [SettingsStore.setLastConnectedEntryIdIfUnchanged] so a value changed in the
     * meantime is not overwritten.
     */
    internal suspend fun pinPreviousChoice(
        appCtx: Context,
        db: AppDatabase,
        copyId: Long,
        flagBefore: Long,
        prevTargetId: Long?,
    ): Pair<LastChoicePin.Decision, Boolean> {
        // Read again after the commit; the compare-and-set below expects exactly this value, so a
        // last choice changed after this read is left alone.
        val flag = SettingsStore.lastConnectedEntryId(appCtx)
        val connectables = ConfigListing.connectable(appCtx, db.configDao().getAll())
        val prevWasAutoResolvable =
            prevTargetId != null && connectables.any { it.entry.id == prevTargetId }
        val decision = LastChoicePin.decide(
            flagBefore, flag, copyId, prevTargetId, prevWasAutoResolvable,
        )
        // The compare-and-set runs only when the decision asks for it and a previous target
        // exists; otherwise `written` is false.
        val written = decision.writesPreviousTarget &&
            prevTargetId != null &&
            SettingsStore.setLastConnectedEntryIdIfUnchanged(appCtx, flag, prevTargetId)
        return decision to written
    }

    /**
     * True when [source] binds a profile that still exists and is scoped per connection.
     */
    internal suspend fun routingChangeMustBeDeclared(
        source: ConfigEntry,
        profileDao: ProfileDao,
    ): Boolean {
        val profileId = source.profileId ?: return false
        val profile = profileDao.getById(profileId)
        // A binding to a deleted profile gives a null scope and therefore needs no declaration.
        return profile?.scope == ProfileScope.PER_CONNECTION
    }

    /** Id used when no copy was inserted. */
    private const val NO_COPY = 0L

    /** Value logged when a field is not applicable. */
    const val ABSENT = "-"

    /** `engine_from` value: the engine was inherited from the subscription parent. */
    const val ENGINE_FROM_PARENT = "parent"

    /** `engine_from` value: the engine is the source's own column. */
    const val ENGINE_FROM_OWN = "own"

    /**
     * Each field constant must also appear in FIELD_NAMES and in logDuplicateEvent, in the same
     * order.
     */
    const val EVENT = "config.duplicate"
    const val FIELD_SOURCE_TYPE = "source_type"
    const val FIELD_FROM_SUBSCRIPTION = "from_subscription"
    const val FIELD_PROFILE_FATE = "profile_fate"
    const val FIELD_APP_SPLIT_FATE = "app_split_fate"
    const val FIELD_ENGINE_FROM = "engine_from"
    const val FIELD_ENGINE_DIVERGES = "engine_diverges"
    const val FIELD_PIN = "pin"
    const val FIELD_PIN_WRITTEN = "pin_written"
    const val FIELD_NOTIFY_FAILED = "notify_failed"
    const val FIELD_OUTCOME = "outcome"

    /** The ordered payload field names of the `config.duplicate` event. */
    internal val FIELD_NAMES: List<String> = listOf(
        FIELD_SOURCE_TYPE,
        FIELD_FROM_SUBSCRIPTION,
        FIELD_PROFILE_FATE,
        FIELD_APP_SPLIT_FATE,
        FIELD_ENGINE_FROM,
        FIELD_ENGINE_DIVERGES,
        FIELD_PIN,
        FIELD_PIN_WRITTEN,
        FIELD_NOTIFY_FAILED,
        FIELD_OUTCOME,
    )

    /** What one operation learned about itself, for the single closing event. */
    internal class Trace {
        // Every field stays null until its step runs and is logged as ABSENT if that step never
        // ran.
        var sourceType: ConfigType? = null
        var fromSubscription: Boolean? = null
        var profileFate: ConfigDuplicateBindings.BindingFate? = null
        var appSplitFate: ConfigDuplicateBindings.BindingFate? = null
        var engineFromParent: Boolean? = null
        var engineDiverges: Boolean? = null
        var pin: LastChoicePin.Decision? = null
        var pinWritten: Boolean? = null
        var notifyFailed: Boolean? = null
    }
}

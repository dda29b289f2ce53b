package com.drarano.db

import com.drarano.db.appsplit.AppSplitProfileDao
import com.drarano.db.profile.ProfileDao
import com.drarano.db.profile.ProfileScope

/**
 * Decides which of a duplication source's profile bindings survive onto the
 * duplicate. A routing profile is carried only when it still exists and is
 * COMMON-scoped; an app-split profile is carried whenever it still exists.
 * The fate is returned per binding so callers can tell why a binding was dropped.
 */
object ConfigDuplicateBindings {
    enum class BindingFate {
        /** The row never had this binding. */
        ABSENT,

        /** Bound, in scope, survives. */
        CARRIED,

        /** Bound to a routing profile that is not COMMON-scoped. */
        DROPPED_AS_PER_CONNECTION,

        /** Bound to a profile that no longer exists in its table. */
        DROPPED_AS_MISSING,
    }

    /**
     * Each id is non-null only when its fate is CARRIED.
     */
    data class CarriedBindings(
        val profileId: Long?,
        val profileFate: BindingFate,
        val appSplitProfileId: Long?,
        val appSplitProfileFate: BindingFate,
    )

    suspend fun resolveCarriedBindings(
        source: ConfigEntry,
        profileDao: ProfileDao,
        appSplitProfileDao: AppSplitProfileDao,
    ): CarriedBindings {
        val (routingId, routingFate) = resolveRoutingProfile(source.profileId, profileDao)
        val (appSplitId, appSplitFate) =
            resolveAppSplitProfile(source.appSplitProfileId, appSplitProfileDao)
        return CarriedBindings(
            profileId = routingId,
            profileFate = routingFate,
            appSplitProfileId = appSplitId,
            appSplitProfileFate = appSplitFate,
        )
    }

    private suspend fun resolveRoutingProfile(
        boundId: Long?,
        dao: ProfileDao,
    ): Pair<Long?, BindingFate> {
        if (boundId == null) return null to BindingFate.ABSENT
        // Existence is checked before scope, so a deleted profile reports DROPPED_AS_MISSING
        // rather than DROPPED_AS_PER_CONNECTION.
        val profile = dao.getById(boundId) ?: return null to BindingFate.DROPPED_AS_MISSING
        // Any scope other than COMMON drops the binding, whatever other scopes exist.
        val inScope = profile.scope == ProfileScope.COMMON
        return if (inScope) boundId to BindingFate.CARRIED
        else null to BindingFate.DROPPED_AS_PER_CONNECTION
    }

    private suspend fun resolveAppSplitProfile(
        boundId: Long?,
        dao: AppSplitProfileDao,
    ): Pair<Long?, BindingFate> {
        // A null binding returns ABSENT without querying the table.
        if (boundId == null) return null to BindingFate.ABSENT
        // App-split profiles have no scope rule, so existence alone decides.
        val exists = dao.getById(boundId) != null
        return if (exists) boundId to BindingFate.CARRIED
        else null to BindingFate.DROPPED_AS_MISSING
    }
}

package com.drarano.engine

import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileWithActions
import com.drarano.engine.raw.RawPrepState

/**
 * A built mihomo document: the emitted [effectiveYaml], the site rules
 * document [siteRulesYaml] and the [parallelPlan] it was built with.
 */
data class MihomoDocument(
    val effectiveYaml: String,
    val siteRulesYaml: String,
    val parallelPlan: ParallelOutbounds.Plan,
    /** The active profile the document was emitted from, if any. */
    val activeProfile: ProfileWithActions?,
    /** True when the injected site rules landed in the YAML. */
    val rulesInjectionLanded: Boolean,
    /** The raw preparation state, or null when not set. */
    val prepState: RawPrepState? = null,
)

package com.drarano.dnsresolve

/**
 * User-facing reason why a run did not land on trusted resolution: the run still goes on,
 * and the UI states this instead of staying silent.
 */
object LiftNotice {
    /** The server address was obtained as before, without trusted resolution. */
    const val MESSAGE_DEGRADED = "Адрес сервера получен как прежде — без доверенного резолва"

    /** Some config nodes were not resolved and are unavailable. */
    const val MESSAGE_PARTIALLY_UNRESOLVED = "Часть узлов конфига не разрешена — они недоступны"

    enum class Kind { DEGRADED, PARTIALLY_UNRESOLVED }

    data class Notice(val kind: Kind, val message: String)

    /**
     * A degraded run takes precedence over unresolved names, so only one notice is shown. Returns
     * null when the run is neither degraded nor missing any names.
     */
    fun of(degraded: String?, unresolvedNames: List<String>): Notice? = when {
        degraded != null -> Notice(Kind.DEGRADED, MESSAGE_DEGRADED)
        unresolvedNames.isNotEmpty() -> Notice(Kind.PARTIALLY_UNRESOLVED, MESSAGE_PARTIALLY_UNRESOLVED)
        else -> null
    }
}

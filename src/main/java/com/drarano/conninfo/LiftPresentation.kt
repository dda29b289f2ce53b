package com.drarano.conninfo

import com.drarano.db.ConnectionMode
import com.drarano.db.ProxyCredentials
import com.drarano.db.SettingsStore
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.ShareSuppression

/**
 * The «Раздача прокси» presentation model. Built ONLY from a `LiftSnapshot` (during a live lift)
 * or `SettingsStore.ShareSettings` (idle) via the two [fromLive] / [fromSettings] builders; the
 * optional suppression is a separate parameter of [fromLive].
 *
 * The password is NOT a field. The hand-written [toString] reports the login as `<set>`, never
 * the value.
 *
 * Both builders feed the SAME formatter ([build]), so the live subtitle can never disagree with
 * the idle preview.
 */

class LiftPresentation private constructor(
    val mode: ConnectionMode,
    /** The address line (shared formatter). Null when the mode has no share. */
    val share: String?,
    /** True when a non-null suppression replaced [share] with the «недоступно» text. */
    val shareSuppressed: Boolean,
    /** The login to display; null when the mode has no share. */
    val login: String?,
    /** True when the app rules are not applied. */
    val rulesNotApplied: Boolean,
    /** A persistent always-on-VPN-with-lockdown warning, or null (PROXY_ONLY only). */
    val lockdownWarning: String?,
    /** True when built from a live snapshot (vs. the idle settings preview). */
    val live: Boolean,
) {

    /** The inline mode marker for the status line / chip (null outside proxy-only mode). */
    val modeLabel: String?
        get() = if (mode == ConnectionMode.PROXY_ONLY) PROXY_ONLY_LABEL else null

    /** The rules-missing chip label, else null. */
    val rulesLabel: String?
        get() = if (rulesNotApplied) RULES_NOT_APPLIED_LABEL else null

    /** Reports the login as `<set>`, never the value. */
    override fun toString(): String =
        "LiftPresentation(mode=${mode.name}, share=$share, shareSuppressed=$shareSuppressed, " +
            "login=${if (login != null) "<set>" else "none"}, rulesNotApplied=$rulesNotApplied, " +
            "lockdownWarning=${lockdownWarning != null}, live=$live)"

    companion object {
        const val PROXY_ONLY_LABEL = "только прокси"
        const val RULES_NOT_APPLIED_LABEL = "правила приложения не применены"

        /** Live presentation from the lift snapshot + the optional [suppression] + the lockdown
         *  advisory. */
        fun fromLive(
            snapshot: LiftSnapshot,
            suppression: ShareSuppression?,
            rulesNotApplied: Boolean,
            lanIp: String?,
            systemLockdown: Boolean,
        ): LiftPresentation = build(
            mode = snapshot.mode,
            bind = snapshot.bindAddress,
            port = snapshot.port,
            user = snapshot.credentials?.user,
            suppression = suppression,
            rulesNotApplied = rulesNotApplied,
            lanIp = lanIp,
            // The lockdown advisory is purely a PROXY_ONLY concern.
            lockdownWarning = if (snapshot.mode == ConnectionMode.PROXY_ONLY && systemLockdown) {
                "Постоянный VPN с блокировкой соединений несовместим с режимом «Только прокси»: " +
                    "выключите блокировку или выберите режим с VPN"
            } else {
                // A non-PROXY_ONLY mode, or no system lockdown, always yields no warning.
                null
            },
            live = true,
        )

        /** Idle preview from the persisted share settings — the SAME [build] formatter as
         *  [fromLive]. No suppression, no rules-missing. */
        fun fromSettings(settings: SettingsStore.ShareSettings, lanIp: String?): LiftPresentation = build(
            mode = settings.mode,
            bind = settings.bindAddress,
            port = settings.port,
            user = settings.user.takeIf { settings.authEnabled && settings.mode.hasShare && it.isNotEmpty() },
            suppression = null,
            rulesNotApplied = false,
            lanIp = lanIp,
            lockdownWarning = null,
            live = false,
        )

        /**
         * Both builders go through here, so a change to the share or login rules moves the live
         * subtitle and the idle preview together.
         */
        private fun build(
            mode: ConnectionMode,
            bind: String,
            port: Int,
            user: String?,
            suppression: ShareSuppression?,
            rulesNotApplied: Boolean,
            lanIp: String?,
            lockdownWarning: String?,
            live: Boolean,
        ): LiftPresentation {
            // A suppression is ignored in modes without a share, so the flag is never set for a
            // share row that is not shown.
            val shareSuppressed = mode.hasShare && suppression != null
            // The order matters here. A no-share mode yields null first, then a suppression
            // overrides the address, and only then is the address line built.
            val share = when {
                !mode.hasShare -> null
                suppression != null -> ShareAddress.unavailable(suppression.cause)
                else -> ShareAddress.line(bind, port, lanIp)
            }
            // The login is nulled for no-share modes because fromLive passes the snapshot
            // credentials unfiltered. fromSettings additionally requires auth to be enabled and a
            // non-empty user.
            return LiftPresentation(
                mode = mode,
                share = share,
                shareSuppressed = shareSuppressed,
                login = if (mode.hasShare) user else null,
                rulesNotApplied = rulesNotApplied,
                lockdownWarning = lockdownWarning,
                live = live,
            )
        }
    }
}

/*
 * Carries the reason the share listener was suppressed, either as a string extra on an Intent or
 * from the live value kept in SettingsStore; both paths map through the enum's wire strings.
 */
package com.drarano.engine

import android.content.Context
import android.content.Intent
import com.drarano.db.SettingsStore

data class ShareSuppression(val cause: Cause) {

    enum class Cause(val wire: String) {
        PORT_BUSY("port_busy"),
        ADDRESS_ABSENT("address_absent"),
        ;

        companion object {
            /**
             * A null or unknown wire string yields null, so readers see no suppression.
             */
            fun parse(wire: String?): Cause? = entries.firstOrNull { it.wire == wire }
        }
    }

    fun writeTo(intent: Intent): Intent = intent.putExtra(EXTRA_SHARE_SUPPRESSED, cause.wire)

    companion object {

        const val EXTRA_SHARE_SUPPRESSED = "share_suppressed"

        fun fromIntent(intent: Intent?): ShareSuppression? =
            Cause.parse(intent?.getStringExtra(EXTRA_SHARE_SUPPRESSED))?.let(::ShareSuppression)

        fun clear(intent: Intent): Intent {
            intent.removeExtra(EXTRA_SHARE_SUPPRESSED)
            return intent
        }

        fun loadLive(ctx: Context): ShareSuppression? =
            Cause.parse(SettingsStore.liveShareSuppression(ctx))?.let(::ShareSuppression)
    }
}

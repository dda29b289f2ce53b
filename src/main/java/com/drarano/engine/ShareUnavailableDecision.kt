/*
 * Maps the connection mode to how an unavailable share is handled, and builds the user-facing
 * status text for a suppression cause.
 */
package com.drarano.engine

import com.drarano.db.ConnectionMode

enum class ShareUnavailableDecision(val wire: String) {

    REFUSE("refused"),

    RETRY_SUPPRESSED("retry_suppressed"),
    ;

    companion object {

        fun of(mode: ConnectionMode): ShareUnavailableDecision = when (mode) {
            ConnectionMode.PROXY_ONLY -> REFUSE
            ConnectionMode.VPN_PROXY -> RETRY_SUPPRESSED
            // VPN mode has no share, so calling this with it is a caller error and throws.
            ConnectionMode.VPN ->
                throw IllegalArgumentException("режим VPN без раздачи: решения Н-4 нет")
        }

        fun statusText(cause: ShareSuppression.Cause): String = "прокси не поднялся: " + when (cause) {
            ShareSuppression.Cause.PORT_BUSY -> "порт занят"
            ShareSuppression.Cause.ADDRESS_ABSENT -> "адреса раздачи нет на устройстве"
        }
    }
}

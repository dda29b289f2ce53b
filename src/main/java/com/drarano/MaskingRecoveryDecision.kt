package com.drarano

import com.drarano.masking.MaskingDegradedClass
import com.drarano.masking.MaskingVerdict

/**
 * Чистое решение recovery-controller по [MaskingVerdict].
 */
object MaskingRecoveryDecision {

    /** Статус при masking-induced degraded-hold. */
    const val STATUS_DEGRADED_HELD = "Маскировка нарушена — трафик защищён ⚠"

    /** Warning auto-off. */
    const val WARN_PROTECTION_DROPPED = "Защита снижена — маскировка отключена ⚠"

    /** Чистое решение recovery по verdict. */
    data class Decision(
        val action: MaskingRecoveryAction,
        /** true — server-ladder допустим (только non-degraded). */
        val judgeServer: Boolean,
        /** true — degraded по вине маскировки. */
        val holdBlockingTun: Boolean,
        /** Строка предупреждения; null вне failover-случая. */
        val warning: String?,
    )

    /**
     * @param verdict результат классификации.
     * @param failoverAlreadyOff true, если masking-off уже применён.
     * @param failoverEnabled опция "Отключать маскировку при сбое / блокировке".
     */
    fun decide(
        verdict: MaskingVerdict,
        failoverAlreadyOff: Boolean,
        failoverEnabled: Boolean,
    ): Decision {
        /**
         * A non-degraded verdict always goes to the server ladder, whatever the failover flags
         * say.
         */
        if (!verdict.degradedByMasking) {
            return Decision(MaskingRecoveryAction.SERVER_OUTAGE_LADDER, judgeServer = true, holdBlockingTun = false, warning = null)
        }
        /**
         * Every degraded branch sets judgeServer false and holdBlockingTun true. Classes not
         * listed always hold and ignore the failover option.
         */
        return when (verdict.degradedClass) {
            // Maskable degraded: либо HOLD (опция выключена или уже снято), либо failover auto-off.
            MaskingDegradedClass.REVEALED,
            MaskingDegradedClass.BLACKHOLE,
            MaskingDegradedClass.PROTECT_FAIL,
            -> when {
                // Failover fires only once. When masking is already off, the result is a hold, so
                // the warning is not repeated.
                !failoverEnabled || failoverAlreadyOff ->
                    Decision(MaskingRecoveryAction.HOLD_DEGRADED, judgeServer = false, holdBlockingTun = true, warning = null)
                else ->
                    Decision(MaskingRecoveryAction.FAILOVER_MASKING_OFF, judgeServer = false, holdBlockingTun = true, warning = WARN_PROTECTION_DROPPED)
            }
            else -> Decision(MaskingRecoveryAction.HOLD_DEGRADED, judgeServer = false, holdBlockingTun = true, warning = null)
        }
    }
}

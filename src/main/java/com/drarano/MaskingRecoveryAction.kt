package com.drarano

/**
 * Действие recovery-controller по [com.drarano.masking.MaskingVerdict].
 */
enum class MaskingRecoveryAction {
    /** Verdict non-degraded — обычный ladder по серверу. */
    SERVER_OUTAGE_LADDER,

    /** Degraded-hold. */
    HOLD_DEGRADED,

    /** Auto-off failover: маскировка отключается, выдаётся предупреждение. */
    FAILOVER_MASKING_OFF,
}

package com.drarano

/** Решение PROTECT-ретрая. */
object MaskingProtectEgressDecision {
    /**
     * true — маскировка должна включиться, но setProtector не установлен.
     */
    fun mustFailHard(masked: Boolean, setProtectorInstalled: Boolean): Boolean =
        masked && !setProtectorInstalled
}

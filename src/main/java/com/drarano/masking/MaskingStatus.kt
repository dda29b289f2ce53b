package com.drarano.masking

import com.google.gson.Gson

/**
 * Reads masking status frames and turns them into the secure/degraded verdict
 * and the user-facing status lines.
 */
internal object MaskingStatus {
    /** State-frame kind. */
    const val KIND_STATE = "state"

    /** Diagnostic-frame kind. */
    const val KIND_DIAGNOSTIC = "diagnostic"

    const val STATE_OK = "ok"
    const val STATE_PARTIAL = "partial"
    const val STATE_BLACKHOLE = "blackhole"
    const val STATE_REVEALED = "revealed"
    const val STATE_PROTECT_FAIL = "protect-fail"

    /** Reason shown when the masking status cannot be known. */
    const val REASON_CONTRACT_BROKEN = "статус недоступен"

    /** Reason shown when masking is not available for the config. */
    const val REASON_INAPPLICABLE_GENERATION = "маскировка недоступна"

    private val GSON = Gson()

    /**
     * Parses one status string. Blank input or anything Gson rejects maps to null.
     */
    fun parse(json: String?): MaskingStatusEvent? {
        // Null and whitespace-only input both become empty and return null without calling Gson.
        val trimmed = json?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return try {
            // Malformed JSON throws inside Gson and is turned into null; the literal null also
            // parses to null.
            GSON.fromJson(trimmed, MaskingStatusEvent::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Inactive masking is always secure; a broken contract never is. Otherwise the
     * event's `globalSecure` decides, and a missing event does not count against it.
     */
    fun isSecure(event: MaskingStatusEvent?, active: Boolean, contractBroken: Boolean = false): Boolean {
        // Order matters: inactive wins even over a broken contract, and a broken contract
        // overrides the event.
        if (!active) return true
        if (contractBroken) return false
        return event == null || event.globalSecure
    }

    fun connectedStatus(
        base: String,
        event: MaskingStatusEvent?,
        active: Boolean,
        contractBroken: Boolean = false,
        protectionDropped: Boolean = false,
    ): String {
        // An insecure reading outranks protectionDropped; base is returned only when secure and
        // protection was not dropped.
        if (!isSecure(event, active, contractBroken)) {
            return "Подключено — " + degradedReason(event, contractBroken) + " ⚠"
        }
        return if (protectionDropped) "Подключено — $REASON_INAPPLICABLE_GENERATION ⚠" else base
    }

    fun verdict(event: MaskingStatusEvent?, active: Boolean, contractBroken: Boolean = false): MaskingVerdict {
        val secure = isSecure(event, active, contractBroken)
        // Secure is decided first, so a secure event gets NONE whatever its state string says.
        val degraded = when {
            secure -> MaskingDegradedClass.NONE
            contractBroken -> MaskingDegradedClass.CONTRACT_BROKEN
            else -> when (event?.state) {
                // Only reached when active with a non-null event whose globalSecure is false;
                // partial, ok and unknown states all fall to PARTIAL.
                STATE_BLACKHOLE -> MaskingDegradedClass.BLACKHOLE
                STATE_PROTECT_FAIL -> MaskingDegradedClass.PROTECT_FAIL
                STATE_REVEALED -> MaskingDegradedClass.REVEALED
                else -> MaskingDegradedClass.PARTIAL
            }
        }
        return MaskingVerdict(active, secure, degraded)
    }

    fun detailLine(
        event: MaskingStatusEvent?,
        active: Boolean,
        contractBroken: Boolean = false,
        protectionDropped: Boolean = false,
        failoverToOff: Boolean = false,
    ): String? = when {
        // Priority: insecure, then protectionDropped, then failoverToOff, then plain active;
        // inactive with no flags gives null.
        !isSecure(event, active, contractBroken) -> "не работает — " + degradedReason(event, contractBroken)
        protectionDropped -> "снята — $REASON_INAPPLICABLE_GENERATION"
        failoverToOff -> "Защита снижена — маскировка отключена ⚠"
        active -> "включена"
        else -> null
    }

    private fun degradedReason(event: MaskingStatusEvent?, contractBroken: Boolean = false): String {
        if (contractBroken) return REASON_CONTRACT_BROKEN
        return when (event?.state) {
            STATE_PARTIAL -> "маскировка неполна"
            STATE_REVEALED -> "маскировка раскрыта"
            STATE_PROTECT_FAIL -> "сокет не защищён"
            STATE_BLACKHOLE -> "трафик заблокирован"
            else -> "без маскировки"
        }
    }
}

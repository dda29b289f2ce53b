package com.drarano.masking

/**
 * Applies the masking status pushes of one receiver to [MaskingStatusHolder] under [generation].
 * A push that does not parse marks the contract broken (masking can then not be claimed secure)
 * and is reported through [warn]. Whenever the holder changed, [onStateChange] is handed to [post].
 */
class MaskingStatusDispatch(
    private val generation: Long,
    private val post: (() -> Unit) -> Unit,
    private val onStateChange: () -> Unit,
    private val warn: (String) -> Unit,
) {
    fun onPush(json: String?) {
        val event = MaskingStatus.parse(json)
        if (event == null) {
            warn("unreadable status push: ${json?.take(200)}")
            if (MaskingStatusHolder.markContractBroken(generation)) post(onStateChange)
            return
        }
        // A diagnostic frame carries no state snapshot, so it leaves the holder as it is.
        if (event.kind == MaskingStatus.KIND_DIAGNOSTIC) return
        if (MaskingStatusHolder.update(generation, event)) post(onStateChange)
    }
}

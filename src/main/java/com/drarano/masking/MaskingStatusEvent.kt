package com.drarano.masking

import com.google.gson.annotations.SerializedName

/**
 * The full state snapshot the service pushes on a masking-state change.
 * See {@link MaskingStatus} for how {@link #state} / {@link #reason} are classified.
 */
data class MaskingStatusEvent(
    @SerializedName("kind") val kind: String = "",
    @SerializedName("target") val target: String = "",
    @SerializedName("state") val state: String = "",
    @SerializedName("reason") val reason: String = "",
    @SerializedName("globalSecure") val globalSecure: Boolean = false,
    @SerializedName("counters") val counters: MaskingCounters =
        MaskingCounters(),
    @SerializedName("targets") val targets: List<MaskingTargetSnapshot> = emptyList()
)

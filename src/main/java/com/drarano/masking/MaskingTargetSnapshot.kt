package com.drarano.masking

import com.google.gson.annotations.SerializedName

/** One target's masking state inside a {@link MaskingStatusEvent}. */
data class MaskingTargetSnapshot(
    @SerializedName("target") val target: String = "",
    @SerializedName("state") val state: String = ""
)

package com.drarano.masking

import com.google.gson.annotations.SerializedName

/**
 * The five cumulative counters carried in a masking status frame
 * ([MaskingStatusEvent]).
 */
data class MaskingCounters(
    @SerializedName("decoysEmitted") val decoysEmitted: Long = 0,
    @SerializedName("decoyBytes") val decoyBytes: Long = 0,
    @SerializedName("wgForwarded") val wgForwarded: Long = 0,
    @SerializedName("targetsArmed") val targetsArmed: Long = 0,
    @SerializedName("mintErrors") val mintErrors: Long = 0,
)

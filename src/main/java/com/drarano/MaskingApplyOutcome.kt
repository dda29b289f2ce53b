/*
 * Two outcomes of MaskingApplyDecision: reconnect the tunnel, or only save.
 */
package com.drarano

enum class MaskingApplyOutcome { RECONNECT, SAVE_ONLY }

/*
 * A callback for masking save results that ignores every result it receives.
 */
package com.drarano

private object MaskingSaveCallback : (MaskingSaveResult) -> Unit {
    override fun invoke(result: MaskingSaveResult) = Unit
}

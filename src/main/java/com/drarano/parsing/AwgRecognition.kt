package com.drarano.parsing

/** Output of [AwgConf.recognise]: the assigned generation and the flags
 * classified as enabled or unrecognised. Unset and disabled flags appear in
 * neither list. */
data class AwgRecognition(
    val generation: AwgGeneration,
    val enabledFlags: List<V31Flag>,
    val unrecognisedFlags: List<V31Flag>,
)

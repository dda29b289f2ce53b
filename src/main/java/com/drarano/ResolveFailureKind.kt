package com.drarano

/** Вид неудачи резолва. */
enum class ResolveFailureKind {
  /**
   * Used for a start-stage budget overrun and for an unresolved mandatory endpoint.
   */
  CHAIN_EXHAUSTED,

  PREPARATION_ERROR,
}

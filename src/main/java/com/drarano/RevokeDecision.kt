package com.drarano

import com.drarano.engine.LiftSnapshot

/** Решение при отзыве с учётом фаз. */
object RevokeDecision {
  enum class Outcome {
    STOP,

    /** Ни в одной фазе нет туннеля. */
    IGNORE_NO_TUN,
  }

  /**
   * Ignoring requires a non-empty list where every phase is known and has no tunnel.
   */
  fun of(phases: List<LiftSnapshot?>): Outcome = when {
    // Пустой набор фаз — останавливаемся.
    phases.isEmpty() -> Outcome.STOP

    // Неизвестная фаза или фаза с туннелем — останавливаемся.
    phases.any { it == null || it.mode.hasTun } -> Outcome.STOP

    else -> Outcome.IGNORE_NO_TUN
  }
}

package com.drarano

/** Решение по нажатию кнопки обновления. */
sealed interface RefreshButtonDecision {

  object Merged : RefreshButtonDecision

  /**
   * This is the only variant that carries text to show.
   */
  data class ShowMessage(val message: String) : RefreshButtonDecision

  object LeaveInFlight : RefreshButtonDecision
}

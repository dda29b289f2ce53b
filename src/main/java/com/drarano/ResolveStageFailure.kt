package com.drarano

/** Неудача стадии резолва эндпоинта с причиной [reason] и подробностью [detail]. */
class ResolveStageFailure(
  val reason: String,
  val detail: String,
) : Exception("резолв эндпоинта не выполнен ($reason): $detail")

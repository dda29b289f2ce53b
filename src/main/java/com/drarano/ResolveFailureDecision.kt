/*
 * Maps the reason string of a failed endpoint resolve to a failure kind, then to a user-facing
 * decision. classify turns a stage reason or a RejectReason name into one of two kinds. decide
 * combines that kind with the anchor state, the kill switch setting and system lockdown to choose
 * a message and a protection status. statusLine joins the two for display.
 */
package com.drarano

import com.drarano.dnsresolve.RejectReason

/** Классификация неудачи резолва и решение, принимаемое по ней. */
object ResolveFailureDecision {

  const val STATUS_NOT_CONNECTED = "Не подключено"

  const val MESSAGE_RESOLVE_FAILED = "Не удалось определить адрес сервера"

  const val MESSAGE_PREPARATION_FAILED = "Конфигурация не поддержана"

  const val STATUS_NOT_CONNECTED_UNPROTECTED = "Не подключено — защита не действует"

  const val STATUS_DISCONNECTED = "Отключено"

  const val STATUS_TRAFFIC_BLOCKED = "Трафик заблокирован"

  object StageReason {
    const val START_STAGE_BUDGET_EXCEEDED = "START_STAGE_BUDGET_EXCEEDED"
  }

  /**
   * Причина стадии или имя [RejectReason] в вид неудачи. Неизвестная причина
   * считается ошибкой подготовки.
   */
  fun classify(reason: String): ResolveFailureKind {
    // The budget reason is not a RejectReason name, so it is checked first and counts as an
    // exhausted chain.
    if (reason == StageReason.START_STAGE_BUDGET_EXCEEDED) return ResolveFailureKind.CHAIN_EXHAUSTED
    // Matching is by exact enum name. Any other string, empty included, is treated as a
    // preparation error.
    val kind = RejectReason.entries.firstOrNull { it.name == reason }
      ?: return ResolveFailureKind.PREPARATION_ERROR
    // With no else branch, a new RejectReason constant will not compile until it is mapped here.
    return when (kind) {
      RejectReason.MANDATORY_ENDPOINT_UNRESOLVED -> ResolveFailureKind.CHAIN_EXHAUSTED

      RejectReason.FORM_OUT_OF_SUBSET,
      RejectReason.DOCUMENT_UNPARSEABLE,
      RejectReason.MATERIALIZATION_IMPOSSIBLE,
      RejectReason.SIZE_LIMIT_EXCEEDED,
      RejectReason.STRUCTURE_LIMIT_EXCEEDED,
      -> ResolveFailureKind.PREPARATION_ERROR
    }
  }

  /** Решение после неудачи резолва с причиной [reason]. */
  fun decide(
    reason: String,
    anchor: AnchorState,
    killSwitchEnabled: Boolean,
    systemLockdown: Boolean,
  ): Decision {
    val kind = classify(reason)
    val holdAnchor = anchor == AnchorState.HELD && killSwitchEnabled

    // Под системным lockdown блокировку своей не считаем.
    val claimsOwnBlocking = holdAnchor && !systemLockdown

    // Branch order matters because lockdown wins over the anchor. With the anchor HELD, the kill
    // switch on and lockdown active, the status is "Не подключено", holdAnchor is true and
    // claimsOwnBlocking is false. A held anchor without the kill switch gives "Отключено".
    val status = when {
      systemLockdown -> ResolveFailureDecision.STATUS_NOT_CONNECTED
      holdAnchor -> ResolveFailureDecision.STATUS_TRAFFIC_BLOCKED
      anchor == AnchorState.HELD -> ResolveFailureDecision.STATUS_DISCONNECTED
      killSwitchEnabled -> ResolveFailureDecision.STATUS_NOT_CONNECTED_UNPROTECTED
      else -> ResolveFailureDecision.STATUS_NOT_CONNECTED
    }

    val message = when (kind) {
      ResolveFailureKind.CHAIN_EXHAUSTED -> ResolveFailureDecision.MESSAGE_RESOLVE_FAILED
      ResolveFailureKind.PREPARATION_ERROR -> ResolveFailureDecision.MESSAGE_PREPARATION_FAILED
    }

    // keepIntent, judgeServer and spendsLiftAttempt are fixed and do not depend on the inputs.
    return Decision(
      kind = kind,
      message = message,
      protectionStatus = status,
      holdAnchor = holdAnchor,
      claimsOwnBlocking = claimsOwnBlocking,
      keepIntent = true,
      judgeServer = false,
      spendsLiftAttempt = true,
    )
  }

  /** Итог [decide]. */
  data class Decision(
    val kind: ResolveFailureKind,
    val message: String,
    val protectionStatus: String,
    val holdAnchor: Boolean,
    val claimsOwnBlocking: Boolean,
    val keepIntent: Boolean,
    val judgeServer: Boolean,
    val spendsLiftAttempt: Boolean,
  ) {
    /** Сообщение и статус защиты одной строкой. */
    val statusLine: String get() = "$message · $protectionStatus"
  }
}

package com.drarano.dnsresolve

/** Дискриминированный результат одной попытки теста. */
enum class CheckOutcome {
    ANSWERED,
    /** Ответ получен, но без адресов. */
    NO_ADDRESSES,
    NO_NETWORK, NETWORK, TIMEOUT, PROTOCOL, IDENTITY, CANCELLED,
    /** Результата транспорта у попытки нет. */
    UNFINISHED;

    companion object {
        /** Из результата транспорта — без потери причины отказа. */
        fun of(outcome: TransportOutcome?): CheckOutcome = when (outcome) {
            null -> UNFINISHED
            is TransportOutcome.Answered -> ANSWERED
            TransportOutcome.NoAddresses -> NO_ADDRESSES
            is TransportOutcome.Failed -> when (outcome.reason) {
                FailureReason.NO_NETWORK -> NO_NETWORK
                FailureReason.NETWORK -> NETWORK
                FailureReason.TIMEOUT -> TIMEOUT
                FailureReason.PROTOCOL -> PROTOCOL
                FailureReason.IDENTITY -> IDENTITY
                FailureReason.CANCELLED -> CANCELLED
            }
        }
    }
}

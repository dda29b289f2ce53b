@file:JvmName("DnsTransportKt")

package com.drarano.dnsresolve

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Выполняет одну попытку [block] на Dispatchers.IO: блок делает блокирующий ввод-вывод.
 *
 * Сокеты, переданные в [SocketGuard], закрываются по выходу из блока, а также при завершении
 * или отмене `Job` вызывающей корутины.
 */
suspend fun <T> runAttempt(block: (SocketGuard) -> T): T = withContext(Dispatchers.IO) {
    val guard = SocketGuard()
    val callerJob = coroutineContext[Job]
    // The completion handler closes the guard's sockets when the Job finishes, even if the finally
    // block below is never reached.
    val handle = callerJob?.invokeOnCompletion { guard.close() }
    try {
        block(guard)
    } finally {
        // Dispose the handler first so it does not stay registered on the Job after this attempt
        // has ended.
        handle?.dispose()
        guard.close()
    }
}

package com.drarano.dnsresolve

import java.io.IOException

/**
 * Идентичность узла [host] не подтверждена; [cause] — исходная ошибка проверки.
 */
class IdentityRejected(
  val host: String,
  cause: Throwable,
) : IOException("идентичность узла $host не подтверждена: ${cause.message}", cause)

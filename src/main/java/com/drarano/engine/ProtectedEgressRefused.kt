/*
 * Unchecked exception carrying a message and an optional cause.
 */
package com.drarano.engine

class ProtectedEgressRefused(
    message: String,
    cause: Throwable?,
) : RuntimeException(message, cause)

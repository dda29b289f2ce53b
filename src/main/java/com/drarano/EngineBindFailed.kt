package com.drarano

/**
 * Thrown when an engine fails to bind; the [message] is the failure string.
 */
class EngineBindFailed(message: String) : IllegalStateException(message)

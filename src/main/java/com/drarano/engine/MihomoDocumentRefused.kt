/*
 * Exception whose IllegalStateException message is the refusal reason.
 */
package com.drarano.engine

internal class MihomoDocumentRefused(reason: String) : IllegalStateException(reason)

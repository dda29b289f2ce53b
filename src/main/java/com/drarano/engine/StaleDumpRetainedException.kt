/*
 * An IllegalStateException subtype that can be caught apart from other state errors.
 */
package com.drarano.engine

internal class StaleDumpRetainedException(message: String) : IllegalStateException(message)

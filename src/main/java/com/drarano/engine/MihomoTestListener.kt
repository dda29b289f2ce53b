/*
 * Port, user and password of the test listener added to documents.
 */
package com.drarano.engine

internal data class MihomoTestListener(val port: Int, val user: String, val pass: String)

/*
 * Carries a value and an optional note, either of which may be null.
 */
package com.drarano.guide

data class LiveContent(val value: String?, val note: String?)

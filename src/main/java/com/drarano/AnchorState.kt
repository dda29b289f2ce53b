/*
 * Two states: NONE and HELD.
 */
package com.drarano

enum class AnchorState { NONE, HELD }

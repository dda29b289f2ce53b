/*
 * Defines exactly three action kinds: PROXY, BYPASS and BLOCK.
 */
package com.drarano.db.profile

enum class ActionType { PROXY, BYPASS, BLOCK }

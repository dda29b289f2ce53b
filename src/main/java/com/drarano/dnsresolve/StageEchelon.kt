/*
 * Declares three constants; ordinals follow declaration order, MANDATORY first.
 */
package com.drarano.dnsresolve

enum class StageEchelon { MANDATORY, REPRESENTATIVE, REST }

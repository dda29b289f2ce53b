package com.drarano.engine

/**
 * Отказ по требованию `require handshake`. [answer] — полученный ответ целиком.
 */
class HandshakeRequirementRefused(val answer: String) :
    RuntimeException("require handshake: $answer")

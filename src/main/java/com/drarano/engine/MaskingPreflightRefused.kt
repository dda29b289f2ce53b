package com.drarano.engine

/**
 * Thrown when the masking preflight refuses. Carries the blocking answer.
 */
class MaskingPreflightRefused(val answer: String) :
    RuntimeException("masking preflight: $answer")

/*
 * Lists four test statuses: pending, testing, pass and fail.
 */
package com.drarano.ui

enum class TestState { PENDING, TESTING, PASS, FAIL }

/*
 * Refusal outcomes of a snapshot build: each one is a SnapshotBuild that carries a message text.
 */
package com.drarano.engine

sealed class SnapshotRefused(val message: String) : SnapshotBuild {
    object InvalidCredentials : SnapshotRefused(
        "логин или пароль раздачи недопустимы — исправьте в разделе «Режим»",
    ) {
        /**
         * Gives the case name, not the message text.
         */
        override fun toString(): String = "SnapshotRefused.InvalidCredentials"
    }
}

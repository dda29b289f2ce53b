package com.drarano.engine

/**
 * The result of building a [MihomoDocument]: either the built document or
 * the reason the build was refused.
 */
sealed interface MihomoBuild {
    /** Returns the built document, or throws [MihomoDocumentRefused] with the refusal reason. */
    fun document(): MihomoDocument = when (this) {
        is Built -> document
        is Refused -> throw MihomoDocumentRefused(reason)
    }

    /** The build succeeded: [document] is the result. */
    data class Built(val document: MihomoDocument) : MihomoBuild

    /** The build was refused; [reason] says why. */
    data class Refused(val reason: String) : MihomoBuild
}

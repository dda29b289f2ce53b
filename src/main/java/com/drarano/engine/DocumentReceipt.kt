package com.drarano.engine

/**
 * Decides whether a sent document (a single file, or a main + variant pair) can be confirmed,
 * either from what was read back or from the saved copy matching the replay tag.
 *
 * Pure, total, no I/O: callers perform the reads and digest computations.
 */
object DocumentReceipt {

    /**
     * [mainRead]/[variantRead] are the read-back file contents; [replayTag] is the replayed digest;
     * [savedSingle]/[savedPair] are the stored copies; [singleDigest] digests a single document.
     * Read-back contents take precedence over the saved copies.
     */
    class Input(
        val variantPathDeclared: Boolean,
        val declaredPairDigest: String?,
        val mainRead: String?,
        val variantRead: String?,
        val replayTag: String?,
        val savedSingle: String?,
        val savedPair: DocumentPair?,
        val singleDigest: (String) -> String?,
    )

    sealed interface Outcome {
        /** Which decision branch produced this outcome. */
        val branch: Int

        /** A single document, read back or taken from the saved copy. */
        data class Single(
            val document: String,
            val fromMemory: Boolean,
        ) : Outcome {
            /**
             * Read-back and saved copies both report branch 1; fromMemory tells them apart.
             */
            override val branch: Int get() = 1
        }

        /**
         * A confirmed pair. [readFiles] = how many of the two files were read back.
         */
        data class Pair(
            val pair: DocumentPair,
            val fromMemory: Boolean,
            val readFiles: Int,
        ) : Outcome {
            /**
             * A pair confirmed from read-back files is branch 2; one confirmed from the saved copy
             * is branch 3.
             */
            override val branch: Int get() = if (fromMemory) 3 else 2
        }

        /** Declarations inconsistent, digest mismatch, or only half a pair without a saved copy. */
        data class PairMismatch(val why: String) : Outcome {
            override val branch: Int get() = 5
        }

        /** Nothing read back and nothing saved that matches. */
        data class Unreadable(val pair: Boolean, override val branch: Int) : Outcome
    }

    /**
     * Neither pair declaration means a single document. Both mean a pair. Exactly one of them is
     * treated as inconsistent and never confirms.
     */
    fun decide(input: Input): Outcome =
        when {
            !input.variantPathDeclared && input.declaredPairDigest == null -> {
                val seen = input.mainRead
                if (seen != null) Outcome.Single(seen, fromMemory = false)
                else {
                    // The saved copy is used only when its digest equals the replay tag. A null
                    // tag, a null saved copy or a null digest never matches.
                    val memorized =
                        input.replayTag
                            ?.takeIf { tag ->
                                input.savedSingle?.let { input.singleDigest(it) == tag } == true
                            }
                            ?.let { input.savedSingle }
                    if (memorized != null) Outcome.Single(memorized, fromMemory = true)
                    else Outcome.Unreadable(pair = false, branch = 1)
                }
            }
            input.variantPathDeclared && input.declaredPairDigest != null -> {
                // Counted before the both-present check, so a pair taken from the saved copy still
                // reports whether 0 or 1 files were read.
                val readFiles = listOfNotNull(input.mainRead, input.variantRead).size
                val seenMain = input.mainRead
                val seenVariant = input.variantRead
                if (seenMain != null && seenVariant != null) {
                    val seen = DocumentPair(main = seenMain, variant = seenVariant)
                    // With both files read, only their own digest decides; the saved copy is not
                    // consulted even on mismatch.
                    if (seen.digest == input.declaredPairDigest) {
                        Outcome.Pair(seen, fromMemory = false, readFiles = readFiles)
                    } else {
                        Outcome.PairMismatch("pair_digest_mismatch")
                    }
                } else {
                    val tag = input.replayTag
                    when {
                        // A replay tag that differs from the declared digest is rejected, even
                        // when the saved pair matches that tag.
                        tag != null && tag != input.declaredPairDigest ->
                            Outcome.PairMismatch("replay_tag_mismatch")
                        // The saved pair needs its digest, the tag and the declared digest all
                        // equal. Any half that was read is dropped in its favour.
                        tag != null &&
                            input.savedPair?.let { it.digest == tag && tag == input.declaredPairDigest } ==
                            true ->
                            Outcome.Pair(input.savedPair, fromMemory = true, readFiles = readFiles)
                        // With nothing read this is unreadable; with one file read, the else
                        // branch reports a mismatch instead.
                        readFiles == 0 -> Outcome.Unreadable(pair = true, branch = 4)
                        else -> Outcome.PairMismatch("half_pair_without_reserve")
                    }
                }
            }
            else ->
                Outcome.PairMismatch(
                    if (input.variantPathDeclared) "no_pair_digest" else "no_variant_path",
                )
        }
}

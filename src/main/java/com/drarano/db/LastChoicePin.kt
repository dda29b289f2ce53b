package com.drarano.db

/**
 * Decides whether the previously pinned target is written back after a choice.
 *
 * Pure logic without I/O: the caller passes the flag values and target state and
 * applies the returned [Decision].
 */
object LastChoicePin {
    /**
     * The result of [decide].
     *
     * [writesPreviousTarget] - whether the caller writes the previous target back.
     */
    enum class Decision(val writesPreviousTarget: Boolean) {
        /**
         * The flag did not change since before the choice.
         */
        WRITE_PREVIOUS_TARGET_FLAG_UNCHANGED(true),

        /**
         * The flag changed to our own copy.
         */
        WRITE_PREVIOUS_TARGET_AFTER_OWN_COPY_PICKED(true),

        /**
         * The flag was changed by another writer; it is not overwritten.
         */
        SKIP_FOREIGN_WRITE(false),

        /**
         * The previous target is no longer connectable.
         */
        DEGENERATE_TARGET_LOST(false),

        /**
         * There was no previous target ([decide]'s `prevTargetId` is null).
         */
        DEGENERATE_NO_TARGET(false),
    }

    /**
     * A pure decision about restoring the previous target. A flag that changed to
     * anything other than `copyId` counts as a foreign write.
     */
    fun decide(
        flagBefore: Long,
        flagNow: Long,
        copyId: Long,
        prevTargetId: Long?,
        prevTargetStillConnectable: Boolean,
    ): Decision {
        // A change to our own copyId is not foreign: before 5, now 9, copy 9 gives false; now 7
        // gives true.
        val foreignWrite = flagNow != flagBefore && flagNow != copyId
        // Checked first, so a foreign write wins even when there is no previous target.
        if (foreignWrite) return Decision.SKIP_FOREIGN_WRITE
        if (prevTargetId == null) return Decision.DEGENERATE_NO_TARGET
        if (!prevTargetStillConnectable) return Decision.DEGENERATE_TARGET_LOST
        // Here flagNow equals flagBefore or copyId; when copyId also equals flagBefore, the
        // unchanged case wins.
        return if (flagNow == flagBefore) {
            Decision.WRITE_PREVIOUS_TARGET_FLAG_UNCHANGED
        } else {
            Decision.WRITE_PREVIOUS_TARGET_AFTER_OWN_COPY_PICKED
        }
    }
}

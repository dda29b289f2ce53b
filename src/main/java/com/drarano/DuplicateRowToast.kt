/*
 * Maps a ConfigDuplicator outcome to user-facing text through
 * MainActivity.DuplicateOutcomeMessage.of and displays it.
 */
package com.drarano

import android.widget.Toast
import com.drarano.db.ConfigDuplicator

// Показывает итог дублирования строки длинным тостом.
internal fun showDuplicateOutcome(activity: MainActivity, outcome: ConfigDuplicator.Outcome) {
    // Toast.makeText needs a thread with a Looper, so callers should invoke this on the main
    // thread.
    Toast.makeText(
        activity, MainActivity.DuplicateOutcomeMessage.of(outcome), Toast.LENGTH_LONG,
    ).show()
}

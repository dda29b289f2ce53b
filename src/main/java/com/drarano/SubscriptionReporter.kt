package com.drarano

import android.widget.Toast
import com.drarano.db.ConfigEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SubscriptionReporter(private val subs: List<ConfigEntry>, private val activity: MainActivity) {
    suspend fun report() {
        // дождаться, пока все обновления завершатся
        while (subs.any { it.id in activity.refreshingGroups }) {
            // Polls every 100 ms until none of these ids is still refreshing.
            delay(100L)
        }
        // Problems for every subscription are read, and only those for ids in subs are kept.
        val problems = withContext(Dispatchers.IO) { SubscriptionProblems.all(activity) }
            .filterKeys { id -> subs.any { it.id == id } }
        if (problems.isEmpty()) return
        val names = subs.associate { it.id to it.name }
        val text =
            problems.entries.joinToString("\n") { (id, problem) ->
                val name = names[id]
                if (!name.isNullOrBlank()) "$name: $problem" else problem
            }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }
}

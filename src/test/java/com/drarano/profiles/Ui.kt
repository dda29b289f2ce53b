package com.drarano.profiles

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [what] gives a value (Room and IO work finish on other threads). */
fun <T : Any> waitFor(timeoutMs: Long = 10_000, what: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        what()?.let { return it }
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(10)
    }
}

/** Runs database work off the test's (main) thread, where Room refuses blocking calls. */
fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    waitFor(timeoutMs) { if (done()) true else null }
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.ok() = getButton(Dialog.BUTTON_POSITIVE).performClick()

fun <T : View> View.all(cls: Class<T>): List<T> {
    val out = mutableListOf<T>()
    if (cls.isInstance(this)) out += cls.cast(this)!!
    if (this is ViewGroup) for (i in 0 until childCount) out += getChildAt(i).all(cls)
    return out
}

inline fun <reified T : View> View.all(): List<T> = all(T::class.java)

inline fun <reified T : View> Dialog.all(): List<T> = window!!.decorView.all()

fun Dialog.text(label: String): TextView = all<TextView>().first { it.text.toString() == label }

/** Lays the list out and gives the rows that hold a TextView [id] with the text [match]. */
fun RecyclerView.rows(id: Int, match: (String) -> Boolean = { true }): List<View> {
    measure(0, 0); layout(0, 0, 1080, 4000)
    return all<TextView>().filter { it.id == id && match(it.text.toString()) }.map { v ->
        var row: View = v
        while (row.parent !== this) row = row.parent as View
        row
    }
}

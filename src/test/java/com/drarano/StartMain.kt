package com.drarano

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command: launches [MainActivity] as the launcher does, with the app's own classes on
 * Robolectric (the host), lets the main looper run, prints the texts the screen shows and writes a
 * screenshot to target/main-screen.png.
 *
 *     mvn -B test -Dtest=StartMain [-Dstart.uri=shimmer://install-sub?url=...] [-Dstart.seconds=5]
 *
 * With start.uri the activity is started with ACTION_VIEW on that link instead (a deep link or a
 * share link opened from outside).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartMain {

    @Test
    fun start() {
        val uri = System.getProperty("start.uri")?.takeIf { it.isNotBlank() }
        val intent = if (uri != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        // Room, the update check and the other start-up work run on their own threads.
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 3L
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }

        val root = activity.window.decorView
        println("── MainActivity ──")
        texts(root).forEach { println(it) }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("── dialog ──")
            texts(dialog.window!!.decorView).forEach { println(it) }
        }

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The build folder holds the test-classes folder: target/ unless -Dbuild.dir says otherwise.
        val buildDir = File(ClassLoader.getSystemResource("robolectric.properties").toURI()).parentFile.parentFile
        val out = File(buildDir, "main-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath} (${root.width}x${root.height})")
    }

    /** The non-empty texts of the views that are shown, in layout order. */
    private fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }
        return listOfNotNull(own) + children.orEmpty()
    }
}

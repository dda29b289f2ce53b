/*
 * Checks resources under Robolectric: every app layout must inflate under the app theme, two of
 * them with a layout rule checked too, and every theme in ThemeManager.THEMES must give each
 * shimmer attribute a plain colour with readable text contrast. Layouts and attributes are found
 * by reflection over the generated R classes. The fixed counts 36 and 24 therefore fail whenever a
 * layout or shimmer attribute is added or removed, and must change with them.
 */
package com.drarano

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.graphics.ColorUtils
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    private val app: Context = ApplicationProvider.getApplicationContext()

    /** The app's own layouts: aapt's R also names every library layout, material's R names those. */
    private val appLayouts = R.layout::class.java.fields.map { it.name } -
        com.google.android.material.R.layout::class.java.fields.map { it.name }.toSet()

    @Test
    fun everyLayoutInflatesInTheAppTheme() {
        val ctx = ContextThemeWrapper(app, R.style.Theme_Shimmer)
        val inflater = LayoutInflater.from(ctx)
        assertEquals(36, appLayouts.size)
        for (name in appLayouts) {
            val id = R.layout::class.java.getField(name).getInt(null)
            // Inflating against a parent with attachToRoot false turns the root's layout_width and
            // layout_height into real LayoutParams, which the item_guide_step check reads.
            val root = runCatching { inflater.inflate(id, FrameLayout(ctx), false) }
                .getOrElse { throw AssertionError("layout $name does not inflate", it) }
            if (name == "item_guide_step") {
                // a ViewPager2 page: its adapter keeps the inflated layout params
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.layoutParams.width)
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.layoutParams.height)
            }
            if (name == "activity_mode_settings") {
                // RadioGroup.check(id) needs the buttons as its direct children
                val group = root.findViewById<RadioGroup>(R.id.rg_connection_mode)
                for (rb in listOf(R.id.rb_mode_vpn, R.id.rb_mode_vpn_proxy, R.id.rb_mode_proxy_only)) {
                    // Identity with the group shows each button is a direct child, not wrapped in
                    // another layout.
                    assertTrue(group.findViewById<RadioButton>(rb).parent === group)
                }
            }
        }
    }

    @Test
    fun everyThemeResolvesItsShimmerColours() {
        // Each field's int value is the attribute id passed to resolveAttribute.
        val attrs = R.attr::class.java.fields.filter { it.name.startsWith("shimmer") }
        assertEquals(24, attrs.size)
        for (entry in ThemeManager.THEMES) {
            val ctx = ContextThemeWrapper(app, entry.styleRes)
            for (f in attrs) {
                val tv = TypedValue()
                // resolveRefs true follows references to the final value, so tv.type describes the
                // colour itself.
                assertTrue("${entry.code}: ${f.name}", ctx.theme.resolveAttribute(f.getInt(null), tv, true))
                // screens read TypedValue.data raw, so each value must be a plain colour
                assertTrue("${entry.code}: ${f.name}",
                    tv.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT)
            }
            // OR with Color.BLACK sets the alpha bits to opaque, for example 0x80FFFFFF becomes
            // 0xFFFFFFFF; calculateContrast rejects a translucent background.
            fun c(attr: Int) = ThemeManager.color(ctx, attr) or Color.BLACK
            assertTrue("${entry.code}: text on background",
                ColorUtils.calculateContrast(c(R.attr.shimmerTextPrimary), c(R.attr.shimmerBg)) >= 4.5)
            assertTrue("${entry.code}: toolbar text",
                ColorUtils.calculateContrast(c(R.attr.shimmerToolbarText), c(R.attr.shimmerToolbar)) >= 4.5)
        }
    }
}

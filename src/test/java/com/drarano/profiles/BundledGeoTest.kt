/*
 * Checks the bundled geo categories from two sides. The category picker screen must list them in a
 * fixed order and show a group label among its chips. BundledGeoCategories must report which site
 * category names and IP categories ship with the app.
 */
package com.drarano.profiles

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.drarano.CategoryPickerActivity
import com.drarano.R
import com.drarano.db.profile.BundledGeoCategories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundledGeoTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pickerListsBundledCategoriesByPopularity() {
        // setup() runs the activity through create, start and resume, so the RecyclerView already
        // has its adapter when rows() lays it out.
        val picker = Robolectric.buildActivity(CategoryPickerActivity::class.java).setup().get()
        val names = picker.findViewById<RecyclerView>(R.id.rv_all).rows(R.id.tv_name)
            .map { it.findViewById<TextView>(R.id.tv_name).text.toString() }
        // The exact list fixes both which categories are bundled and the order they are shown in.
        assertEquals(listOf("telegram", "youtube", "whatsapp", "category-ru", "category-ads-all", "signal", "private"), names)
        assertTrue(picker.findViewById<View>(R.id.chips_container).all<TextView>().any { it.text == "Мессенджеры" })
    }

    @Test
    fun categoriesTheRulesNameAreBundled() {
        assertTrue(BundledGeoCategories.contains(ctx, "category-ru"))
        // An exact set, so any extra bundled IP category fails the test.
        assertEquals(setOf("ru", "private", "telegram"), BundledGeoCategories.ipSet(ctx))
    }
}

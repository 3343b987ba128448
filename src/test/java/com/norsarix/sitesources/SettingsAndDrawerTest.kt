/*
 * Checks the settings screen's two switches, how the image-preview switch changes what the sources
 * list fetches, and the drawer and toolbar icon on MainActivity, SettingsActivity and
 * ViewActivity. start builds any of these activities fully set up, and pickDrawerItem runs a
 * drawer menu action and then idles. Preview loading is seen only through the MockWebServer's
 * request count, because the fetch happens off the main thread. The settings are written by one
 * SettingsActivity instance and read by later activities through the shared "settings" preferences
 * file.
 */
package com.norsarix.sitesources

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.norsarix.sitesources.activities.MainActivity
import com.norsarix.sitesources.activities.SettingsActivity
import com.norsarix.sitesources.activities.ViewActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndDrawerTest {

    /**
     * Builds the activity through create, start, resume and visible.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun Activity.pickDrawerItem(id: Int) {
        // Runs the drawer item's action as a tap would, without opening the drawer.
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** Both switches start on and save to "settings"; with previews off a .png row shows its type and loads no image. */
    @Test
    fun settingsAreSavedAndRead() {
        val settings = start(SettingsActivity::class.java)
        val highlight = settings.findViewById<SwitchMaterial>(R.id.switch_code_highlight)
        val previews = settings.findViewById<SwitchMaterial>(R.id.switch_images_preview)
        // Both switches are on when nothing has been saved yet.
        assertTrue(highlight.isChecked && previews.isChecked)
        highlight.performClick()
        previews.performClick()
        val saved = settings.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // getBoolean's default is true, so a key that was never written would also fail this
        // check.
        assertFalse(saved.getBoolean("codeHighlightEnabled", true) || saved.getBoolean("showImagesPreview", true))
        // A second instance shows that the switches are read back from the saved file.
        val again = start(SettingsActivity::class.java)
        assertFalse(again.findViewById<SwitchMaterial>(R.id.switch_code_highlight).isChecked)
        assertFalse(again.findViewById<SwitchMaterial>(R.id.switch_images_preview).isChecked)

        // Registers Picasso's content provider, which gives Picasso its context in a running app.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The body is not a real PNG; only the requests it draws are counted.
        val server = serve("/image.png" to Triple(200, "image/png", "png"))
        val main = start(MainActivity::class.java)
        // The intercept itself fetches the image once.
        main.intercept(PageRequest(server.url("/image.png").toString()))
        val list = main.findViewById<RecyclerView>(R.id.rv_sources)
        val row = list.row(0)
        assertEquals("png", row.findViewById<TextView>(R.id.txt_letters).text.toString())
        // Half a second of real time for a preview fetch to arrive; a count still at 1 means
        // previews being off made no extra request.
        Thread.sleep(500)
        assertEquals(1, server.requestCount)

        // Turns previews back on through the other instance; MainActivity picks the change up from
        // the shared file.
        again.findViewById<SwitchMaterial>(R.id.switch_images_preview).performClick()
        main.intercept(PageRequest(server.url("/image.png?again").toString()))
        // Laying out row 1 binds it, which starts the preview load.
        list.row(1)
        // Three requests: the first intercept, the second intercept and the preview of the second
        // image.
        waitUntil { server.requestCount == 3 }
        server.shutdown()
    }

    /** The drawer's Settings and Home, and Home on the main screen itself. */
    @Test
    fun drawerOpensSettingsAndHome() {
        val main = start(MainActivity::class.java)
        main.pickDrawerItem(R.id.nav_settings)
        // The drawer's Settings starts SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val settings = start(SettingsActivity::class.java)
        settings.pickDrawerItem(R.id.nav_home)
        // Home in the drawer of SettingsActivity starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        // Nothing needs to answer at this address; the load only moves the main screen away from
        // its entry layout.
        main.findViewById<TextView>(R.id.textinputedittext_url).text = "http://127.0.0.1:9/"
        main.findViewById<View>(R.id.button_load).performClick()
        // Home on the main screen itself shows the entry layout again.
        main.pickDrawerItem(R.id.nav_home)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_new).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.swipe_refresh).visibility)
    }

    /** Back closes an open drawer first; on the viewer and settings the toolbar icon acts as Back. */
    @Test
    fun backClosesDrawerThenLeaves() {
        listOf(SettingsActivity::class.java, ViewActivity::class.java).forEach {
            val activity = start(it)
            val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
            drawer.openDrawer(GravityCompat.START, false)
            // The toolbar's navigation icon is its first ImageButton child.
            val navigationIcon = activity.findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().first()
            // The first tap only closes the open drawer.
            navigationIcon.performClick()
            drawer.settle()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            assertFalse(activity.isFinishing)
            // With the drawer closed, the same icon acts as Back and finishes the activity.
            navigationIcon.performClick()
            assertTrue(activity.isFinishing)
        }
    }
}

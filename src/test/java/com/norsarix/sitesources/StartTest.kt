/*
 * Checks how the app starts: MainApplication.instance is the running application, the launcher's
 * activity starts MainActivity once Constants.SPLASH_DELAY has passed and finishes itself, and the
 * main, viewer and settings screens each show their banner. launch builds whichever activity an
 * intent names, so both the launcher intent and the intent the splash screen starts are run
 * without naming their classes. The main looper is advanced by exactly the splash delay, so the
 * start of MainActivity is tied to that constant.
 */
package com.norsarix.sitesources

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.AdView
import com.norsarix.sitesources.activities.MainActivity
import com.norsarix.sitesources.activities.SettingsActivity
import com.norsarix.sitesources.activities.ViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Class.forName gives an untyped Class, hence the unchecked cast to an Activity class.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** The launcher opens MainActivity's entry screen after the splash delay. Also the README's start command. */
    @Test
    fun launcherOpensMainActivityAfterSplash() {
        val app = RuntimeEnvironment.getApplication()
        // The instance field holds the same object that Robolectric created as the application.
        assertTrue(MainApplication.instance === app)
        // The package manager's launch intent names the activity the launcher opens.
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Advances the looper by exactly the splash delay, so the start of MainActivity has to
        // fall within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_DELAY))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The splash screen finishes itself after starting MainActivity.
        assertTrue(splash.isFinishing)
        val main = launch(next)
        // MainActivity opened this way shows its entry layout.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_new).visibility)
    }

    /** The main, viewer and settings screens each load their banner. */
    @Test
    fun everyScreenLoadsItsBanner() {
        listOf(MainActivity::class.java, ViewActivity::class.java, SettingsActivity::class.java).forEach {
            val activity = Robolectric.buildActivity(it).setup().get()
            // Each screen's ad_view shows "Ad" once setup has run, which the test takes as its
            // banner having loaded.
            assertEquals("Ad", activity.findViewById<AdView>(R.id.ad_view).text.toString())
        }
    }
}

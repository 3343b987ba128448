/*
 * Exercises the rows of MainActivity's sources list: the popup menu (copy link, open in browser,
 * headers), the info dialog's three lists, rebinding of a reused view holder, icon letters, and
 * tapping a row to open ViewActivity while interstitials are counted. start serves one stylesheet
 * and intercepts it once, so every test begins with a single row at position 0. The helpers lay
 * out the lists through row, since Robolectric does not lay them out, and find the popup and the
 * dialog the way a user would reach them. Clipboard text and toasts are read after each action.
 */
package com.norsarix.sitesources

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norsarix.sitesources.activities.MainActivity
import com.norsarix.sitesources.activities.ViewActivity
import com.norsarix.sitesources.adapters.SourcesAdapter
import com.norsarix.sitesources.models.Source
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SourceRowsTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: MainActivity
    private lateinit var cssUrl: String
    /**
     * A getter, so the clipboard service is looked up on each read.
     */
    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Text of the first clip item, or null when the clipboard holds no clip.
     */
    private val clip get() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    @Before
    fun start() {
        server = serve("/style.css" to Triple(200, "text/css; charset=utf-8", "body {}"))
        cssUrl = server.url("/style.css").toString()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // One intercept, so the list holds exactly one row, for cssUrl.
        activity.intercept(PageRequest(cssUrl))
    }

    @After
    fun stop() = server.shutdown()

    private fun row(position: Int) = activity.findViewById<RecyclerView>(R.id.rv_sources).row(position)

    /** Opens a row's menu with its more icon and taps an item of the popup list. */
    private fun pickRowMenuItem(row: Int, item: Int) {
        // The more icon opens the popup; the idle lets it show.
        row(row).findViewById<View>(R.id.img_more).performClick()
        idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The popup's content is either the ListView itself or a container whose first child is
        // the ListView, and both shapes are handled.
        val items = popup.contentView as? ListView ?: (popup.contentView as ViewGroup).getChildAt(0) as ListView
        items.performItemClick(null, item, 0)
        idle()
    }

    private fun dialogRows(id: Int): List<View> {
        // The info dialog is found by its fragment tag, "info_dialog".
        val dialog = activity.supportFragmentManager.findFragmentByTag("info_dialog") as DialogFragment
        // The fragment's Dialog exists only once shown, which the idle in pickRowMenuItem
        // provides.
        val list = dialog.dialog!!.findViewById<RecyclerView>(id)
        return (0 until list.adapter!!.itemCount).map { list.row(it) }
    }

    /**
     * Each dialog row's txt_name holds the text as shown, "key: value", or the key alone when
     * there is no value.
     */
    private fun List<View>.texts() = map { it.findViewById<TextView>(R.id.txt_name).text.toString() }

    /** Copy link, Open in browser (with and without an app that takes it) and Headers. */
    @Test
    fun rowMenuCopiesOpensAndShowsHeaders() {
        // Item 0 is Copy link.
        pickRowMenuItem(0, 0)
        assertEquals(cssUrl, clip)
        assertEquals(activity.getString(R.string.message_copied), ShadowToast.getTextOfLatestToast())

        // Item 1 is Open in browser.
        pickRowMenuItem(0, 1)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(cssUrl, browser.dataString)
        // From here on, starting an activity that no app handles fails, so the second Open takes
        // the no-browser path and its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        pickRowMenuItem(0, 1)
        assertEquals(activity.getString(R.string.message_no_browser), ShadowToast.getTextOfLatestToast())

        // Item 2 is Headers, which opens the info dialog.
        pickRowMenuItem(0, 2)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("info_dialog"))
    }

    /** The info dialog's general, request and response rows; a tap copies a row with a value only. */
    @Test
    fun infoDialogShowsAndCopiesHeaders() {
        pickRowMenuItem(0, 2)
        // The general rows, in order: URL, method and status code.
        assertEquals(listOf("Request URL: $cssUrl", "Request Method: GET", "Status code: 200"), dialogRows(R.id.rv_general).texts())
        // The request headers are exactly the single Accept header that PageRequest reports.
        assertEquals(listOf("Accept: */*"), dialogRows(R.id.rv_request_headers).texts())
        val response = dialogRows(R.id.rv_response_headers).texts()
        // containsAll, because the server may add further headers and the order is not fixed.
        assertEquals(true, response.containsAll(listOf("Content-Type: text/css; charset=utf-8", "X-Served-By: test")))
        // Tapping the status row copies its full text.
        dialogRows(R.id.rv_general)[2].performClick()
        assertEquals("Status code: 200", clip)

        // A request whose fetch fails has no response, so its status row has no value to copy.
        server.shutdown()
        // The server is down, so this fetch fails and adds row 1 with no response.
        activity.intercept(PageRequest(cssUrl))
        (activity.supportFragmentManager.findFragmentByTag("info_dialog") as DialogFragment).dismiss()
        // Lets the dismissal finish, so dialogRows finds only the new dialog.
        idle()
        pickRowMenuItem(1, 2)
        // With no response the status row shows the key alone.
        assertEquals("Status code", dialogRows(R.id.rv_general).texts()[2])
        dialogRows(R.id.rv_general)[2].performClick()
        // The clipboard still holds the earlier text, so tapping a row without a value copies
        // nothing.
        assertEquals("Status code: 200", clip)
    }

    /** A reused row shows its method again, and padded text gives icon letters. */
    @Test
    fun reusedRowShowsMethodAndLetters() {
        val webView = activity.findViewById<WebView>(R.id.webview)
        // The overload that takes a URL string passes no method, and its request becomes row 1.
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, cssUrl)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.rv_sources)
        val blank = list.getChildViewHolder(list.row(1)) as SourcesAdapter.ViewHolder
        // A row without a method hides the method view.
        assertEquals(View.GONE, blank.txtMethod.visibility)
        (list.adapter as SourcesAdapter).bindViewHolder(blank, 0)
        // Binding the same holder to row 0 shows the method view again, so rebinding resets what
        // the earlier bind hid.
        assertEquals(View.VISIBLE, blank.txtMethod.visibility)

        // getIconLetters is called with imgIcon as receiver: "a " gives "A" and " " gives an empty
        // string.
        with(blank.imgIcon) { assertEquals(listOf("A", ""), listOf("a ".getIconLetters(), " ".getIconLetters())) }
    }

    /** A tap opens the viewer with the source as JSON; the 5th, 10th ... 35th also show an interstitial. */
    @Test
    fun openingSourcesStartsViewerAndShowsInterstitials() {
        // Cleared, so interstitials are counted only from this test's taps.
        ShadowLog.clear()
        // 36 taps, one past the last tap that shows an interstitial.
        for (opened in 1..36) {
            row(0).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(ViewActivity::class.java.name, intent.component!!.className)
            // The "source" extra is the Source as Gson JSON; parsing it back gives the row's
            // request URL.
            assertEquals(cssUrl, Gson().fromJson(intent.getStringExtra("source"), Source::class.java).request.url)
            val shown = ShadowLog.getLogs().count { it.msg.startsWith("Ad was showed.") }
            // Expected: the multiples of 5 up to 35, so 2 after 12 taps and 7 after 36 taps.
            assertEquals("after $opened", (1..opened).count { it % 5 == 0 && it <= 35 }, shown)
        }
    }
}

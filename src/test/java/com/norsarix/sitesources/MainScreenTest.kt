/*
 * Drives MainActivity under Robolectric against a local MockWebServer, checking address loading,
 * the recent list, the sources list, its search, the bottom sheet, desktop mode, the refresh, Home
 * and error resets, the recent-address dialog and Back. Each test gets its own server and fully
 * set-up activity from start(), and stop() shuts the server. Requests reach the list through
 * intercept, which calls the installed WebViewClient directly and then idles the main looper, so
 * rows exist only after that idle. The view, webView, header and rows getters look the views up
 * again on every read, so they always show the state after the last idle.
 */
package com.norsarix.sitesources

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.norsarix.sitesources.activities.MainActivity
import com.norsarix.sitesources.managers.RecentManager
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Created in start and shut in stop, so every test serves from a fresh server on its own port.
     */
    private lateinit var server: MockWebServer
    private lateinit var activity: MainActivity
    private lateinit var pageUrl: String

    /**
     * The view type is inferred from the call site, so asking for the wrong type fails with a
     * ClassCastException where the value is used, not here.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private val webView get() = view<WebView>(R.id.webview)
    /**
     * The sources header text, such as "Sources (2)", which the count assertions compare in full.
     */
    private val header get() = view<TextView>(R.id.txt_sources_title).text.toString()
    /**
     * Counts adapter items rather than laid-out children, so it needs no layout pass; the !! fails
     * the test if the list has no adapter.
     */
    private val rows get() = view<RecyclerView>(R.id.rv_sources).adapter!!.itemCount

    @Before
    fun start() {
        // Any other path, such as the /missing.js in captureThree, gets serve's 404 text/plain
        // reply.
        server = serve(
            "/index.html" to Triple(200, "text/html; charset=utf-8", "<html></html>"),
            "/style.css" to Triple(200, "text/css; charset=utf-8", "body {}"),
            "/app.js" to Triple(200, "application/javascript", "run();"),
        )
        pageUrl = server.url("/index.html").toString()
        // setup() runs the activity through create, start, resume and visible, so the toolbar menu
        // and the WebViewClient exist before any test uses them.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs whatever setup posted to the main looper, so tests start from a settled screen.
        idle()
    }

    @After
    fun stop() = server.shutdown()

    private fun load(url: String) {
        view<TextView>(R.id.textinputedittext_url).text = url
        view<Button>(R.id.button_load).performClick()
        // Without this idle, work the Load button posts would not have run when the assertions
        // read the screen.
        idle()
    }

    /**
     * Three rows: style.css (GET, 200, text/css), app.js (GET, 200, application/javascript) and
     * missing.js (POST, 404, text/plain); the counts in searchFiltersSources follow from these.
     */
    private fun captureThree() = activity.intercept(
        PageRequest(server.url("/style.css").toString()),
        PageRequest(server.url("/app.js").toString()),
        PageRequest(server.url("/missing.js").toString(), "POST"),
    )

    /** Load records the address, hides the keyboard and shows the site; an empty field loads nothing. */
    @Test
    fun loadShowsTheSite() {
        // With an empty field the entry layout stays shown and no URL reaches the WebView.
        load("")
        assertEquals(View.VISIBLE, view<View>(R.id.layout_new).visibility)
        assertNull(shadowOf(webView).lastLoadedUrl)

        // The keyboard is shown first so the load can be seen hiding it.
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(view(R.id.textinputedittext_url), 0)
        load(pageUrl)
        // getUrls puts the newest address first.
        assertEquals(pageUrl, RecentManager().getUrls().first())
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertEquals(pageUrl, activity.title)
        assertEquals(View.VISIBLE, view<View>(R.id.swipe_refresh).visibility)
        assertEquals(View.GONE, view<View>(R.id.layout_new).visibility)
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
    }

    /** The recent list: only addresses with "://", newest first, no repeats, ten at most. */
    @Test
    fun recentListKeepsTenDistinctAddressesNewestFirst() {
        // Eleven addresses, one over the cap of ten.
        val urls = (1..11).map { "http://127.0.0.1/recent$it" }
        urls.forEach { RecentManager().addUrl(it) }
        // Has no "://", so it is not recorded.
        RecentManager().addUrl("no address")
        // Adding urls[4] again moves it to the front instead of adding a second copy.
        RecentManager().addUrl(urls[4])
        // Expected: recent5 first, then recent11 down to recent2 without recent5, ten in all;
        // recent1, the oldest, has fallen off the end.
        assertEquals(listOf(urls[4]) + urls.drop(1).reversed().filter { it != urls[4] }, RecentManager().getUrls())
    }

    /** Each intercepted request becomes a row with its name, method and type; data: addresses are skipped. */
    @Test
    fun interceptedRequestsAreListed() {
        load(pageUrl)
        // The data: request adds no row, so the header counts 2.
        activity.intercept(
            PageRequest(server.url("/style.css").toString()),
            PageRequest(server.url("/app.js").toString()),
            PageRequest("data:text/plain,"),
        )
        assertEquals("Sources (2)", header)
        // The letters are the file's extension in these two cases, "css" and "js".
        listOf("style.css" to "css", "app.js" to "js").forEachIndexed { i, (name, type) ->
            val row = view<RecyclerView>(R.id.rv_sources).row(i)
            assertEquals(name, row.findViewById<TextView>(R.id.txt_name).text.toString())
            assertEquals("GET", row.findViewById<TextView>(R.id.txt_method).text.toString())
            assertEquals(type, row.findViewById<TextView>(R.id.txt_letters).text.toString())
        }
    }

    /** The search filters by URL, method, MIME type or status code; an empty query shows all. */
    @Test
    fun searchFiltersSources() {
        load(pageUrl)
        captureThree()
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // Each count follows from captureThree's rows: "style" matches one URL, "post" matches
        // missing.js's method (so the match ignores case), "javascript" one MIME type, "404" one
        // status, "200" two statuses and "" all three; the header follows the filtered count.
        mapOf("style" to 1, "post" to 1, "javascript" to 1, "404" to 1, "200" to 2, "" to 3).forEach { (query, count) ->
            search.setQuery(query, false)
            // The query is the assertion message, so a failure names the query that broke.
            assertEquals(query, count, rows)
            assertEquals("Sources ($count)", header)
        }
    }

    /** The arrow toggles the sheet between collapsed and expanded, and turns with it. */
    @Test
    fun arrowTogglesTheSheet() {
        val sheet = BottomSheetBehavior.from(view<LinearLayout>(R.id.layout_bottom_sheet))
        val arrow = view<View>(R.id.image_open_sources)
        arrow.performClick()
        // A second of looper time lets the sheet settle and the arrow's rotation finish before
        // they are read.
        idle(1000)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        assertEquals(180f, arrow.rotation, 0.1f)
        arrow.performClick()
        idle(1000)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertEquals(0f, arrow.rotation, 0.1f)
    }

    /** The PC action swaps the user agent's tokens and the menu variant, clears the list and reloads. */
    @Test
    fun desktopModeSwapsUserAgent() {
        // An agent with both the "Mobile" and "Android" tokens, so their removal can be seen.
        val mobile = "Mozilla/5.0 (Linux; Android 15) Mobile Safari/537.36"
        webView.settings.userAgentString = mobile
        load(pageUrl)
        captureThree()
        // Loading about:blank first means the later check that lastLoadedUrl equals pageUrl proves
        // that a reload happened.
        webView.loadUrl("about:blank")
        activity.pickMenuItem(R.id.action_pc)
        val agent = webView.settings.userAgentString
        assertFalse(agent.contains("Mobile") || agent.contains("Android"))
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // After the switch the menu item offers the way back to mobile.
        assertEquals(activity.getString(R.string.action_mobile), menu.findItem(R.id.action_pc).title)
        assertEquals(0, rows)
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
        activity.pickMenuItem(R.id.action_pc)
        // The second pick restores the exact agent string set at the start.
        assertEquals(mobile, webView.settings.userAgentString)
        assertEquals(activity.getString(R.string.action_desktop), menu.findItem(R.id.action_pc).title)
    }

    /** Swipe-refresh reloads a fresh list; Home and a load error on the address show the entry screen again. */
    @Test
    fun refreshHomeAndErrorClearTheSite() {
        load(pageUrl)
        captureThree()
        // about:blank again, so the next lastLoadedUrl check proves the refresh reloaded the page.
        webView.loadUrl("about:blank")
        val swipe = view<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Calls the refresh listener directly, as the swipe gesture would.
        swipe.pull()
        assertEquals(0, rows)
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)

        // The list is filled again so Home can be seen to empty it.
        captureThree()
        activity.pickMenuItem(R.id.action_home)
        assertEquals(View.GONE, swipe.visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_new).visibility)
        assertEquals(activity.getString(R.string.app_name), activity.title)
        // Gives the list 100 ms of looper time to empty before the count is read.
        idle(100)
        assertEquals(0, rows)

        load(pageUrl)
        captureThree()
        // An error with code -2 and a description, the two parts of the expected toast.
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The error is reported for pageUrl itself, the address just loaded.
        shadowOf(webView).webViewClient.onReceivedError(webView, PageRequest(pageUrl), error)
        idle(100)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_new).visibility)
        // The toast joins code and description as "code : description", so -2 and the description
        // give "-2 : net::ERR_NAME_NOT_RESOLVED".
        assertEquals("-2 : net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
        assertEquals(0, rows)
    }

    /** A touch on the address field's end icon lists the recent addresses; a pick fills the field. */
    @Test
    fun recentDialogFillsTheField() {
        RecentManager().addUrl(pageUrl)
        val field = view<TextView>(R.id.textinputedittext_url)
        // One pixel inside the field's right edge, where the end icon sits, at half the height.
        val x = field.right - 1f
        // Only ACTION_DOWN is sent, and the dialog opens without a matching ACTION_UP.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, field.height / 2f, 0))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView.adapter
        // The dialog lists the recent addresses in getUrls' order.
        assertEquals(RecentManager().getUrls(), (0 until items.count).map { items.getItem(it).toString() })
        dialog.listView.performItemClick(null, 0, 0)
        assertEquals(pageUrl, field.text.toString())
    }

    /** Back on the main screen closes the drawer first, then warns, then leaves within 2 s. */
    @Test
    fun backClosesDrawerThenWarnsThenLeaves() {
        val drawer = view<DrawerLayout>(R.id.drawer_layout)
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        // The close animation runs only as settle drives it, so the drawer is checked afterwards.
        drawer.settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The first Back only closes the drawer and shows no toast.
        assertNull(ShadowToast.getLatestToast())
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.message_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // No looper time passes between the two presses, so the third press falls well inside the
        // 2 s window.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

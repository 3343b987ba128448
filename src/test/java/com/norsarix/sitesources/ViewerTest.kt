/*
 * Tests ViewActivity opened with a Source passed as JSON: the code page it builds with
 * loadDataWithBaseURL, highlighting switched on and off, refetching on refresh, spinner reset
 * after a failed fetch, image preview versus code, and in-page search. The SearchRecordingWebView
 * shadow replaces findAllAsync and findNext, so the searches the viewer makes can be compared as a
 * list. The three code bodies contain <, > and &, so codePage's unescaping shows that the code
 * survives the page's escaping unchanged. codePage waits until the fetch has posted the page
 * before reading it.
 */
package com.norsarix.sitesources

import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.norsarix.sitesources.activities.ViewActivity
import com.norsarix.sitesources.managers.SettingsManager
import com.norsarix.sitesources.models.Source
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

/** Records the searches that the viewer asks of its WebView, which Robolectric does not run. */
@Implements(WebView::class)
class SearchRecordingWebView : ShadowWebView() {
    /**
     * Searches in call order; findNext is recorded as "next".
     */
    val searches = mutableListOf<String>()

    @Implementation
    fun findAllAsync(find: String) {
        searches += find
    }

    @Implementation
    fun findNext(forward: Boolean) {
        searches += "next"
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SearchRecordingWebView::class])
class ViewerTest {
    private lateinit var server: MockWebServer
    /**
     * Each body contains characters that HTML escapes.
     */
    private val html = "<p class=\"a\">a && b</p>\n"
    private val css = "a > b { content: \"&\"; }\n"
    private val js = "if (a < b && c > d) { run(); }\n"

    @Before
    fun start() {
        server = serve(
            "/page.html" to Triple(200, "text/html; charset=utf-8", html),
            "/style.css" to Triple(200, "text/css", css),
            "/app.js" to Triple(200, "application/javascript", js),
            "/image.png" to Triple(200, "image/png", "png"),
            "/image.svg" to Triple(200, "image/svg+xml", "<svg></svg>"),
        )
    }

    @After
    fun stop() = server.shutdown()

    private fun open(path: String): ViewActivity {
        // A GET Source with no request headers, the shape the list hands to the viewer.
        val source = Source(Source.Request(server.url(path).toString(), "GET", mapOf()))
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewActivity::class.java)
            .putExtra("source", Gson().toJson(source))
        // The viewer reads the source from the intent's "source" extra.
        return Robolectric.buildActivity(ViewActivity::class.java, intent).setup().get()
    }

    private val ViewActivity.webView get() = findViewById<WebView>(R.id.webview)
    private val ViewActivity.menu get() = findViewById<Toolbar>(R.id.toolbar).menu

    /** Waits for the code page and gives its highlight call and its code as the page would read. */
    private fun ViewActivity.codePage(): Pair<String, String> {
        // The code page arrives only after a background fetch has posted it.
        waitUntil { shadowOf(webView).lastLoadDataWithBaseURL != null }
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        // The page is loaded with the app's asset folder as base URL.
        assertEquals("file:///android_asset/", page.baseUrl)
        // The highlight call is the first line calling w3CodeColor(document, trimmed.
        val call = page.data.lines().first { it.contains("w3CodeColor(document") }.trim()
        // The escaped code has no raw "<", so the first run of non-"<" characters before "</div>"
        // is the whole code body.
        val code = Regex(">([^<]*)</div>").find(page.data)!!.groupValues[1]
        // "&amp;" is undone last, so an escaped literal such as "&amp;lt;" turns back into "&lt;"
        // and not "<".
        return call to code.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
    }

    /** The code page gets the file's mode, the served code unharmed and a live highlight call; swipe reloads. */
    @Test
    fun codeModeShowsEscapedCode() {
        // Each path maps to the mode name its highlight call should carry and the body served for
        // it.
        mapOf("/page.html" to ("html" to html), "/style.css" to ("css" to css), "/app.js" to ("js" to js))
            .forEach { (path, expected) ->
                val viewer = open(path)
                // The title is the path without its leading slash.
                assertEquals(path.substring(1), viewer.title)
                val (call, code) = viewer.codePage()
                assertTrue(call, call.startsWith("w3CodeColor(document") && call.contains("\"${expected.first}\""))
                assertEquals(expected.second, code)
            }
        val viewer = open("/app.js")
        viewer.codePage()
        // The count before the pull, so exactly one more request shows that the refresh refetched.
        val requests = server.requestCount
        viewer.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).pull()
        waitUntil { server.requestCount == requests + 1 }

        // With highlighting off, the next viewer comments the call out with "//".
        SettingsManager(viewer, true).put("codeHighlightEnabled", false)
        assertTrue(open("/app.js").codePage().first.startsWith("//w3CodeColor(document"))

        // A fetch that fails switches off the spinner that it switched on.
        server.shutdown()
        // Cleared, so only this viewer's ConnectException ends the wait.
        ShadowLog.clear()
        val spinner = open("/app.js").findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The failure is read before idling, so the spinner's switch-on, posted before it, has run.
        waitUntil {
            val failed = ShadowLog.getLogs().any { it.msg.contains("ConnectException") }
            idle()
            failed && !spinner.isRefreshing
        }
    }

    /** Images open as a zoomable preview; the menu switches to code and back; an svg's code is highlighted. */
    @Test
    fun imagesOpenAsPreview() {
        // A PNG loads its own URL into the WebView as a preview instead of a code page.
        val png = open("/image.png")
        assertEquals(server.url("/image.png").toString(), shadowOf(png.webView).lastLoadedUrl)
        assertTrue(png.webView.settings.builtInZoomControls)
        // The preview offers the code action and no search.
        assertNotNull(png.menu.findItem(R.id.action_code))
        assertNull(png.menu.findItem(R.id.action_search))
        // In code mode the search appears, and a PNG's highlight call is commented out.
        png.pickMenuItem(R.id.action_code)
        assertNotNull(png.menu.findItem(R.id.action_search))
        assertTrue(png.codePage().first.startsWith("//"))
        // about:blank first, so switching back to preview must load the image URL again.
        png.webView.loadUrl("about:blank")
        png.pickMenuItem(R.id.action_preview)
        assertEquals(server.url("/image.png").toString(), shadowOf(png.webView).lastLoadedUrl)

        val svg = open("/image.svg")
        // An SVG also opens as a preview.
        assertEquals(server.url("/image.svg").toString(), shadowOf(svg.webView).lastLoadedUrl)
        svg.pickMenuItem(R.id.action_code)
        // An SVG's code is highlighted, unlike a PNG's.
        assertTrue(svg.codePage().first.startsWith("w3CodeColor(document"))
    }

    /** Two or more characters search the page, one does nothing, empty clears, submit goes to the next match. */
    @Test
    fun searchFindsInCode() {
        val viewer = open("/app.js")
        // The shadow attached to this viewer's WebView, whose list records the searches.
        val searches = Shadow.extract<SearchRecordingWebView>(viewer.webView).searches
        val search = viewer.menu.findItem(R.id.action_search).actionView as SearchView
        // One character, without submitting.
        search.setQuery("r", false)
        // 100 ms of real time and an idle, so a search that came late would already be recorded.
        Thread.sleep(100)
        idle()
        assertTrue(searches.isEmpty())
        search.setQuery("run", false)
        // Waits, since a search of two or more characters may be recorded some time after the
        // query changes.
        waitUntil { searches == listOf("run") }
        search.setQuery("", false)
        // Clearing the query is recorded at once as an empty search.
        assertEquals(listOf("run", ""), searches)
        // Submitting records "next" and then the search again.
        search.setQuery("run", true)
        waitUntil { searches == listOf("run", "", "next", "run") }
    }
}

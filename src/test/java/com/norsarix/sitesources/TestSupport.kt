package com.norsarix.sitesources

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper's jobs that are due within the given time. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Idles the main looper until background jobs have posted what makes the condition true. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** Lets a drawer's slide run its frames, which Robolectric does not draw. */
fun DrawerLayout.settle() = repeat(50) {
    computeScroll()
    idle(16)
}

/** Lays out a list, which Robolectric leaves to the test, and gives the row shown at a position. */
fun RecyclerView.row(position: Int): View {
    measure(0, 0)
    layout(0, 0, 480, 2000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Pulls to refresh, as the swipe gesture would. */
fun SwipeRefreshLayout.pull() {
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** A request as the WebView hands it to shouldInterceptRequest. */
class PageRequest(private val url: String, private val method: String = "GET") : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = mapOf("Accept" to "*/*")
}

/** Files served on 127.0.0.1: path to (status, content type, body). */
fun serve(vararg files: Pair<String, Triple<Int, String, String>>): MockWebServer {
    val byPath = files.toMap()
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val (status, type, body) = byPath[request.path] ?: Triple(404, "text/plain", "missing")
            return MockResponse().setResponseCode(status).setHeader("Content-Type", type)
                .setHeader("X-Served-By", "test").setBody(body)
        }
    }
    server.start()
    return server
}

/** Has the WebViewClient that the activity installed handle each request, as the WebView would. */
fun Activity.intercept(vararg requests: WebResourceRequest) {
    val client: WebViewClient = shadowOf(findViewById<WebView>(R.id.webview)).webViewClient
    requests.forEach { client.shouldInterceptRequest(findViewById(R.id.webview), it) }
    idle()
}

/** Picks a toolbar menu item as a tap on it would. */
fun Activity.pickMenuItem(id: Int) {
    findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    idle()
}

/*
 * Shows one captured request in a WebView, either as its fetched source text placed into an HTML
 * template or as a live preview of the URL itself. onCreate reads a Source from a JSON intent
 * extra, picks preview mode from the URL's file extension, then loadSource dispatches to loadUrl
 * or loadSourceCode. The swipe gesture and the menu items call loadSource again. isPreview is the
 * shared state that selects both the loader and the inflated menu, so each change to it is
 * followed by invalidateOptionsMenu. Code loading fetches on a background job and hands the
 * finished HTML to a main job for the WebView.
 */
package com.norsarix.sitesources.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.norsarix.sitesources.R
import com.norsarix.sitesources.extensions.getUrlName
import com.norsarix.sitesources.managers.SettingsManager
import com.norsarix.sitesources.models.Source
import com.norsarix.sitesources.utils.AssetsUtils
import com.norsarix.sitesources.utils.Logger
import com.norsarix.sitesources.utils.NetworkUtils
import java.nio.charset.Charset

class ViewActivity : BaseActivity() {

    private val swipeRefresh: SwipeRefreshLayout by lazy {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
    }
    private val webView: WebView by lazy {
        findViewById<WebView>(R.id.webview)
    }

    private var source: Source? = null
    private var isPreview: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        initToolbar(true)

        // Order matters: initData must set source before initPreview reads its URL, and
        // initWebView must install the client before loadSource starts the first load.
        initData()
        initPreview()
        initSwipe()
        initWebView()
        loadSource()
        initBannerAd()
    }

    fun initData() {
        // A missing extra leaves source null; loadSourceCode then returns early and loadUrl does
        // nothing.
        source = intent.getStringExtra("source")?.let {
            Gson().fromJson(it, Source::class.java)
        }
        source?.let {
            title = it.request.url.getUrlName()
        }
    }

    fun initSwipe() {
        swipeRefresh.setOnRefreshListener {
            loadSource()
        }
    }

    fun initWebView() {
        // Zoom controls start off for the code view; loadUrl turns built-in zoom on for previews.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.javaScriptEnabled = true

        // Page start and finish events drive the refresh spinner for both loaders.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                swipeRefresh.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefresh.isRefreshing = false
            }
        }
    }

    fun loadSourceCode() {
        val settingsManager = SettingsManager(this, false)
        runBackgroundJob {
            val request = source?.request ?: return@runBackgroundJob
            runMainJob { swipeRefresh.isRefreshing = true }
            // If the fetch yields no body, the spinner is stopped on the main thread and nothing
            // is loaded.
            val body =
                NetworkUtils.getDataBytes(request.url, request.method, request.headers)?.body
                    ?: return@runBackgroundJob runMainJob { swipeRefresh.isRefreshing = false }
            val type = body.contentType()
            // The declared charset is only passed on to loadDataWithBaseURL, with UTF-8 used when
            // the content type names none.
            val charset = type?.charset() ?: Charset.forName("UTF-8")

            val templateBytes = AssetsUtils.bytesFromAssetFile(this, "code/template.html")!!
            val codeString = body.string()

            // Checks run in order, so a URL containing both ".css" and ".js" counts as css, and
            // "app.json" matches ".js" and becomes js.
            val sourceType: String = when {
                source?.request?.url?.contains(".css", true) == true -> "css"
                source?.request?.url?.contains(".js", true) == true -> "js"
                else -> "html"
            }

            // Disabling prefixes the call with "//" so the template's script still parses. For
            // example, with the setting on and URL "logo.png", the call is commented out.
            val highlightCall = if (settingsManager.get("codeHighlightEnabled", true)) {
                if (source?.request?.url?.needDisableCodeHighlight() == true) {
                    "//w3CodeColor(document"
                } else {
                    "w3CodeColor(document"
                }
            } else {
                "//w3CodeColor(document"
            }

            // Fill the template: editor mode, highlighting call (commented out when disabled) and the escaped code
            val html: String = templateBytes.toString(Charsets.UTF_8)
                .replace("__MODE__", sourceType)
                .replace("w3CodeColor(document", highlightCall)
                .replace("></div>", ">${codeString.escapeHtml()}</div>")
            // The asset base URL lets the template's relative references resolve to files in the
            // app's assets.
            runMainJob {
                webView.loadDataWithBaseURL(
                    "file:///android_asset/",
                    html,
                    "text/html",
                    charset.name(),
                    null
                )
                swipeRefresh.isRefreshing = false
            }

        }
    }

    /**
     * An unknown or illegal charset name is logged and falls back to UTF-8 instead of throwing.
     */
    fun String.getCharset(): Charset {
        return try {
            Charset.forName(this)
        } catch (e: Exception) {
            Logger.e(e)
            Charset.forName("UTF-8")
        }
    }

    /**
     * "&" must be escaped before "<" and ">", otherwise the "&" in the "&lt;" and "&gt;" entities
     * would be escaped again.
     */
    fun String.escapeHtml(): String {
        // For example, "a<b&c" becomes "a&lt;b&amp;c".
        return this
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    }

    /**
     * A null or blank URL leaves the WebView's current content in place.
     */
    fun loadUrl() {
        val url = source?.request?.url
        if (!url.isNullOrBlank()) {
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.loadUrl(url)
        }
    }

    fun loadSource() {
        if (isPreview) {
            loadUrl()
        } else {
            loadSourceCode()
        }
    }

    /**
     * Matches anywhere in the URL and ignores case, so "photo.PNG?x=1" returns true.
     */
    fun String.needPreview(): Boolean {
        return listOf(
            ".jpg",
            ".jpeg",
            ".png",
            ".ico",
            ".gif",
            ".tiff",
            ".svg",
            ".mp4",
            ".webp"
        ).any { this.contains(it, true) }
    }

    /**
     * Same list as needPreview minus ".svg", so SVG text is still highlighted when viewed as code.
     */
    fun String.needDisableCodeHighlight(): Boolean {
        return listOf(
            ".jpg",
            ".jpeg",
            ".png",
            ".ico",
            ".gif",
            ".tiff",
            ".mp4",
            ".webp"
        ).any { this.contains(it, true) }
    }

    /**
     * The menu is rebuilt so that it matches the chosen mode.
     */
    fun initPreview() {
        val url = source?.request?.url
        isPreview = url?.needPreview() ?: false
        invalidateOptionsMenu()
    }

    /**
     * One-character queries are ignored, an empty query searches for "" to clear matches, and
     * longer queries are posted through runOneBackgroundJob before searching on the main thread.
     */
    fun findData(newText: String) {
        if (newText.length > 1) {
            runOneBackgroundJob {
                runMainJob {
                    webView.findAllAsync(newText)
                }
            }
        } else if (newText == "") {
            webView.findAllAsync(newText)
        }
    }

    /**
     * Only the code menu gets a search listener; the preview menu has none.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isPreview) {
            menuInflater.inflate(R.menu.menu_view_preview, menu)
        } else {
            menuInflater.inflate(R.menu.menu_view_code, menu)
            (menu.findItem(R.id.action_search).actionView as SearchView).setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    // Submitting moves to the next match, searching forward.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        webView.findNext(true)
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        findData(newText ?: "")
                        return true
                    }
                }
            )
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }


    /**
     * Switching mode redraws the menu and reloads the same source in the new form.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_code -> {
                isPreview = false
                invalidateOptionsMenu()
                loadSource()
                true
            }
            R.id.action_preview -> {
                isPreview = true
                invalidateOptionsMenu()
                loadSource()
                true
            }
            // Tapping the search item also steps to the next match.
            R.id.action_search -> {
                webView.findNext(true)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}

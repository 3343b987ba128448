/*
 * The activity loads an address typed by the user into a WebView and records each resource request
 * the page makes as a Source, listed in a bottom sheet with a running count. Both
 * shouldInterceptRequest overloads pass their request to runMainJob, whose block calls addSource;
 * the newer one also stores the response that handleIntercept returns with the shared client, and
 * both return null so the WebView loads the resource itself. The adapter is built over the sources
 * list, and a search query swaps in a filtered copy. setSiteVisible switches between the start
 * panel and the page, and clearSources runs before every reload so the count restarts.
 */
package com.norsarix.sitesources.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.norsarix.sitesources.Constants
import com.norsarix.sitesources.R
import com.norsarix.sitesources.adapters.SourcesAdapter
import com.norsarix.sitesources.dialogs.RecentDialogFragment
import com.norsarix.sitesources.extensions.changeState
import com.norsarix.sitesources.extensions.clearCacheFiles
import com.norsarix.sitesources.extensions.copyToClipboard
import com.norsarix.sitesources.extensions.handleIntercept
import com.norsarix.sitesources.extensions.openInBrowser
import com.norsarix.sitesources.extensions.setDesktopMode
import com.norsarix.sitesources.managers.RecentManager
import com.norsarix.sitesources.managers.SettingsManager
import com.norsarix.sitesources.models.Source
import com.norsarix.sitesources.models.toRequest
import com.norsarix.sitesources.models.toResponse
import com.norsarix.sitesources.utils.Logger
import com.norsarix.sitesources.utils.NetworkUtils
import com.norsarix.sitesources.utils.SoftKeyboardUtils
import com.norsarix.sitesources.views.LinearLayoutManagerWrapper

import java.util.Date

class MainActivity : BaseActivity(), View.OnClickListener {

    /**
     * Views are looked up lazily on first access, so none may be touched before setContentView in
     * onCreate.
     */
    private val swipeRefresh by lazy { findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) }
    private val webView by lazy { findViewById<WebView>(R.id.webview) }
    private val editUrl by lazy { findViewById<TextInputEditText>(R.id.textinputedittext_url) }
    private val btnLoad by lazy { findViewById<Button>(R.id.button_load) }
    private val layoutNew by lazy { findViewById<LinearLayout>(R.id.layout_new) }
    private val rvSources by lazy { findViewById<RecyclerView>(R.id.rv_sources) }
    private val txtSourcesTitle by lazy { findViewById<TextView>(R.id.txt_sources_title) }
    private val layoutBottomSheet by lazy { findViewById<LinearLayout>(R.id.layout_bottom_sheet) }
    private val openSourcesImageView by lazy { findViewById<ImageView>(R.id.image_open_sources) }
    /**
     * Assigned in initBottomSheetLayout; onClick needs that to have run first.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    /**
     * Chooses which menu onCreateOptionsMenu inflates and is passed to setDesktopMode; only
     * changeDesktopMode flips it.
     */
    private var desktopMode = false
    /**
     * Address last submitted with the load button; reloads reuse it, and the error handlers
     * compare failing URLs against it. Null or blank means loadUrl does nothing.
     */
    private var url: String? = null
    /**
     * Time in milliseconds of the last back press that showed the exit toast.
     */
    private var exitTime = 0L
    /**
     * Every captured resource in arrival order; the adapter is constructed with this list, and
     * each append is followed by onAddedSource.
     */
    private val sources = mutableListOf<Source>()
    private var adapter: SourcesAdapter? = null
    private val okHttpClient = NetworkUtils.getClient()
    /**
     * Counts sources opened in this activity instance and drives how often an interstitial is
     * shown.
     */
    private var sourcesViewed = 0

    /**
     * initList sets the layout manager before initAdapter attaches the adapter, and the sheet
     * behavior exists before its image can be clicked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initToolbar(false)
        initNewViews()
        initSwipe()
        initWebView()
        initList()
        initBottomSheetLayout()
        initAdapter()
        initBannerAd()
        initInterstitialAd()
        loadInterstitialAd()
    }

    private fun initBottomSheetLayout() {
        bottomSheetBehavior = BottomSheetBehavior.from(layoutBottomSheet)
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so the arrow turns up
                // to 180 degrees; halfway, 0.5 gives 90.
                openSourcesImageView.rotation = slideOffset * 180
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }
        })
        openSourcesImageView.setOnClickListener(this)
    }

    private fun initNewViews() {
        // A touch on the end drawable of the URL field opens the recent URLs dialog
        editUrl.setOnTouchListener { _, event ->
            if (event.rawX >= (editUrl.right - editUrl.totalPaddingRight)) {
                // Only ACTION_DOWN opens the dialog, so one tap opens it once; every event over
                // the drawable is consumed so the text field does not react to it.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    showRecentDialog()
                }
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }
        btnLoad.setOnClickListener {
            // Each press stores the current text as url, which refreshes and desktop-mode toggles
            // later reuse.
            url = editUrl.text.toString()
            RecentManager().addUrl(url!!)
            SoftKeyboardUtils.hide(this@MainActivity)
            loadUrl()
        }
    }

    private fun initSwipe() {
        // The list is emptied before reloading so the count reflects only the fresh load.
        swipeRefresh.setOnRefreshListener {
            clearSources()
            loadUrl()
        }
    }

    private fun initWebView() {
        // Compatibility mode lets a secure page still load some insecure content, so those
        // requests reach the interceptors too.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.displayZoomControls = false
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                swipeRefresh.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefresh.isRefreshing = false
            }

            // This string overload is what older platform versions call; it records the URL alone,
            // with no response.
            override fun shouldInterceptRequest(
                view: WebView?, url: String
            ): WebResourceResponse? {
                Logger.d("load source: $url")
                // The callback arrives off the UI thread, so the list and views are changed inside
                // runMainJob rather than here.
                runMainJob {
                    addSource(url)
                }
                // Returning null makes the WebView fetch the resource on its own.
                return null
            }

            override fun shouldInterceptRequest(
                view: WebView?, request: WebResourceRequest
            ): WebResourceResponse? {
                Logger.d("load source: ${request.url}")
                // The response from handleIntercept is only stored on the Source; the WebView
                // ignores it because null is returned.
                val response = request.handleIntercept(okHttpClient)
                runMainJob {
                    addSource(request, response)
                }
                return null
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only a failure of the loaded page itself hides the site; a failing image or
                // script leaves the page shown.
                if (request?.url?.toString() == url) {
                    setSiteVisible(false)
                    Toast.makeText(
                        this@MainActivity, "${error?.errorCode} : ${error?.description}", Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // The version check keeps this legacy callback from acting on M and later, where
                // the request-based overload handles errors, so one failure gives one toast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && failingUrl == url){
                    setSiteVisible(false)
                    Toast.makeText(this@MainActivity, "$errorCode : $description", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun initList() {
        rvSources.layoutManager = LinearLayoutManagerWrapper(this)
        rvSources.addItemDecoration(
            DividerItemDecoration(
                this, DividerItemDecoration.VERTICAL
            )
        )
    }

    /**
     * The source travels as a JSON string under the key "source", which the receiving activity has
     * to read back.
     */
    private fun startView(source: Source) {
        startActivity(
            Intent(
                this@MainActivity, ViewActivity::class.java
            ).putExtra(
                "source", Gson().toJson(source)
            )
        )
    }

    private fun initAdapter() {
        val settingsManager = SettingsManager(this, false)
        adapter = SourcesAdapter(
            sources, settingsManager, object : SourcesAdapter.OnItemClickListener {
                override fun onClick(source: Source) {
                    // The counter rises before the check, so the fifth open is the first to show
                    // an ad.
                    sourcesViewed++
                    startView(source)
                    // Opens 5, 10 and so on up to 35 show an interstitial; from the 36th on, none
                    // do.
                    if (listOf(5, 10, 15, 20, 25, 30, 35).contains(sourcesViewed)) {
                        showInterstitialAd()
                    }
                }

                override fun onContextClick(source: Source, itemId: Int): Boolean {
                    // True marks the item as handled; any other ID returns false.
                    return when (itemId) {
                        R.id.action_copy_link -> {
                            copyToClipboard(source.request.url)
                            true
                        }
                        R.id.action_open_in_browser -> {
                            openInBrowser(source.request.url)
                            true
                        }
                        R.id.action_headers -> {
                            showInfoDialog(source)
                            true
                        }
                        else -> false
                    }
                }
            })
        rvSources.adapter = adapter
    }

    private fun changeDesktopMode() {
        desktopMode = !desktopMode
        webView.setDesktopMode(desktopMode)
        // Rebuilding the menu makes onCreateOptionsMenu inflate the menu for the new mode.
        invalidateOptionsMenu()
        // Clearing and reloading makes the list show the requests made in the new mode.
        clearSources()
        loadUrl()
    }

    fun setSiteVisible(visible: Boolean) {
        // The page and the start panel are never shown together.
        swipeRefresh.isVisible = visible
        layoutNew.isVisible = !visible
        if (!visible) {
            title = getString(R.string.app_name)
            webView.stopLoading()
            webView.clearCacheFiles()
            // Loading an empty text document blanks the view; its data: URL is the one addSource
            // skips.
            webView.loadData("", "text/plain", "UTF-8")
            // The list is cleared 100 ms later, so sources recorded while the stop and blank load
            // take effect are dropped as well.
            Handler().postDelayed({ clearSources() }, 100)
        }
    }

    private fun loadUrl() {
        if (url.isNullOrBlank()) {
            return
        }
        // The toolbar shows the address while a site is displayed.
        title = url
        setSiteVisible(true)
        webView.loadUrl(url!!)
    }

    fun addSource(request: WebResourceRequest, response: WebResourceResponse?) {
        val url = request.url.toString()
        // Skip the blank page loaded when the site is hidden
        if (url.startsWith("data:text/plain")) return
        // The response is null when handleIntercept gives none; such a source can then match a
        // search only by URL or method.
        val source = Source(request.toRequest(), response?.toResponse())
        sources.add(source)
        adapter?.onAddedSource()
        // The count is the size of the full list, even while a search filter is active.
        txtSourcesTitle.text = "${getString(R.string.title_sources)} (${sources.size})"
    }

    fun addSource(url: String) {
        // Skip the blank page loaded when the site is hidden
        if (url.startsWith("data:text/plain")) return
        // Only the URL is known here, so the source has no response.
        val source = Source(url.toRequest(), null)
        sources.add(source)
        adapter?.onAddedSource()
        txtSourcesTitle.text = "${getString(R.string.title_sources)} (${sources.size})"
    }

    private fun clearSources() {
        webView.stopLoading()
        webView.clearCacheFiles()
        sources.clear()
        // The adapter gets the same, now empty, list back, which undoes any filtered copy it held.
        adapter?.setData(sources)
        txtSourcesTitle.text = getString(R.string.title_sources)
        // The field is emptied, but url keeps the address so a swipe refresh still reloads it.
        editUrl.setText("")
    }

    private fun showRecentDialog() {
        val dialog = RecentDialogFragment()
        dialog.arguments = Bundle().apply {
            // Recent addresses reach the dialog as a string array under the key "urls".
            putStringArray("urls", RecentManager().getUrls().toTypedArray())
        }
        dialog.setOnClickDialogListener(object : RecentDialogFragment.OnClickDialogListener {
            override fun onUrlClick(url: String) {
                // Choosing a recent address only fills the field; the load button must still be
                // pressed.
                editUrl.setText(url)
            }
        })
        dialog.show(supportFragmentManager, "recent_dialog")
    }

    private fun filterData(text: String) {
        // Matching ignores case across URL, method, mime type and status code, and empty text
        // keeps everything; "40" matches status 404 and any URL containing "40".
        val filteredSources = sources.filter {
            text.isEmpty() || it.request.url.contains(
                text, true
            ) || it.request.method.contains(
                text, true
            ) || (it.response?.mimeType?.contains(
                text, true
            ) ?: false) || (it.response?.statusCode?.toString()?.contains(
                text, true
            ) ?: false)
        }.toMutableList()
        // The adapter now shows a separate filtered copy, while new sources keep going to the full
        // list.
        adapter?.setData(filteredSources)
        txtSourcesTitle.text = "${getString(R.string.title_sources)} (${filteredSources.size})"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (desktopMode) {
            menuInflater.inflate(R.menu.menu_main_desktop, menu)
        } else {
            menuInflater.inflate(R.menu.menu_main_mobile, menu)
        }
        (menu.findItem(R.id.action_search).actionView as SearchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Filtering runs on every keystroke; a null query becomes empty and restores the
                // full list.
                filterData(newText ?: "")
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting does nothing more, since the text was already filtered while typing.
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_home -> {
                // Home hides the page, blanks the WebView and returns to the start panel.
                setSiteVisible(false)
                true
            }
            R.id.action_pc -> {
                changeDesktopMode()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The WebView is resumed and paused together with the activity so it does no extra
        // processing while hidden.
        webView.onResume()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.image_open_sources) {
            bottomSheetBehavior.changeState()
        }
    }

    override fun onBackPressed() {
        // An open drawer takes the back press first.
        if (drawer?.isDrawerOpen(GravityCompat.START) == true) {
            drawer?.closeDrawer(GravityCompat.START)
        } else if (Date().time - exitTime > Constants.EXIT_DELAY) {
            Toast.makeText(this, getString(R.string.message_exit), Toast.LENGTH_SHORT).show()
            exitTime = Date().time
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The WebView is stopped and destroyed before the activity finishes its own teardown.
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }
}

/*
 * WebView helpers that switch a desktop-style user agent and viewport, wipe stored web data, and
 * answer intercepted requests with an OkHttp fetch through NetworkUtils.
 */
package com.norsarix.sitesources.extensions

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import com.norsarix.sitesources.utils.Logger
import com.norsarix.sitesources.utils.NetworkUtils
import okhttp3.OkHttpClient
import kotlin.collections.toMap

fun WebView.setDesktopMode(enabled: Boolean) {
    // Reversed tokens hide the mobile markers and can be restored later
    val newUserAgent = if (enabled) {
        settings.userAgentString
                .replace("Mobile", "eliboM")
                .replace("Android", "diordnA")
    } else {
        settings.userAgentString
                .replace("eliboM", "Mobile")
                .replace("diordnA", "Android")
    }

    settings.userAgentString = newUserAgent
    // Wide viewport, overview mode and zoom support follow the flag, while built-in zoom stays on
    // with its on-screen buttons hidden.
    settings.useWideViewPort = enabled
    settings.loadWithOverviewMode = enabled
    settings.setSupportZoom(enabled)
    settings.builtInZoomControls = true
    settings.displayZoomControls = false
}

fun WebView.clearCacheFiles() {
    WebStorage.getInstance().deleteAllData()
    // Passing null skips the completion callback, and flush then writes the removal to storage.
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()

    // true also deletes the disk cache files, not only the in-memory cache.
    this.clearCache(true)
    this.clearFormData()
    this.clearHistory()
    this.clearSslPreferences()
}

fun WebResourceRequest.handleIntercept(okHttpClient: OkHttpClient): WebResourceResponse? {
    val url = url.toString()

    // A null result from NetworkUtils makes this return null without building a response.
    val response =
        NetworkUtils.getDataBytes(url, method, requestHeaders, null, okHttpClient) ?: return null

    try {
        // Content type and charset fall back to empty strings when the body or its type is
        // missing.
        val mimeType: String = response.body?.contentType()?.toString() ?: ""
        val encoding: String = response.body?.contentType()?.charset()?.name() ?: ""
        val statusCode: Int = response.code
        val reasonPhrase = "OK"
        // Headers become a map, so when a name repeats, toMap keeps only the last value.
        val responseHeaders = response.headers.toMap()

        return WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, null)
    } catch (e: Exception) {
        // Any failure while building the response is logged, and null is returned.
        Logger.e(e)
    }

    return null
}

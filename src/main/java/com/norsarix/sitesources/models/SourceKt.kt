@file:JvmName("SourceKt")

package com.norsarix.sitesources.models

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

fun String.toRequest(): Source.Request {
    // Request built from a bare URL, with an empty method and no headers.
    return Source.Request(this, "", emptyMap())
}

fun WebResourceRequest.toRequest(): Source.Request {
    return Source.Request(url.toString(), method, requestHeaders)
}

fun WebResourceResponse.toResponse(): Source.Response {
    // Copies the WebView response metadata.
    return Source.Response(mimeType, encoding, statusCode, responseHeaders)
}

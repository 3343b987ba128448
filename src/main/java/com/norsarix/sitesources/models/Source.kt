/*
 * Models a captured web request and its optional response as serializable data. The extension
 * functions below build it from a bare URL string or from WebView request and response objects,
 * and getType derives a short file-type label.
 */
package com.norsarix.sitesources.models

import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.Serializable

class Source(
    val request: Request,
    val response: Response? = null
): Serializable {

    // Short type name from the response MIME subtype, falling back to the URL's file extension
    fun getType(): String? {
        // For "application/javascript; charset=utf-8" the subtype "javascript" becomes "js".
        // "image/svg+xml" yields "xml", and "text/plain" yields "text". With no response or no
        // subtype, the URL's extension is used.
        return response?.mimeType?.split("/", ";")?.getOrNull(1)?.split("+", "-")?.lastOrNull()
            ?.replace("javascript", "js")
            ?.replace("plain", "text") ?: MimeTypeMap.getFileExtensionFromUrl(request.url)
    }

    class Request(
        val url: String,
        val method: String,
        val headers: Map<String, String>
    ): Serializable


    class Response(
        val mimeType: String,
        val encoding: String,
        val statusCode: Int,
        val headers: Map<String, String>
    ): Serializable
}

fun String.toRequest(): Source.Request {
    // Only the URL is known here, so method is empty and headers are empty.
    return Source.Request(this, "", emptyMap())
}

fun WebResourceRequest.toRequest(): Source.Request {
    return Source.Request(url.toString(), method, requestHeaders)
}

fun WebResourceResponse.toResponse(): Source.Response {
    return Source.Response(mimeType, encoding, statusCode, responseHeaders)
}

package com.norsarix.sitesources.models

import android.webkit.MimeTypeMap
import java.io.Serializable

class Source(
    val request: Request,
    val response: Response? = null
): Serializable {

    // Short type name from the response MIME subtype, falling back to the URL's file extension
    fun getType(): String? {
        // "text/javascript; charset=utf-8" gives "javascript", then "js". "application/xhtml+xml"
        // gives "xml". A null response falls back to the URL extension.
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

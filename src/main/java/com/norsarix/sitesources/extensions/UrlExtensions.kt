/*
 * String helpers for a URL's last path segment, its file extension and a scheme check.
 */
package com.norsarix.sitesources.extensions

import android.webkit.MimeTypeMap

fun String.getUrlName(): String {
    return replace("/?", "?").split("?").first().split("/").last { it.isNotEmpty() }
}

fun String.getUrlExtension(): String {
    return MimeTypeMap.getFileExtensionFromUrl(this) ?: "-"
}

fun String.isUrl() = contains("://")

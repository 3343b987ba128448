/*
 * Keeps a newest-first list of up to ten URLs in a newline-separated text file in the app's files
 * directory; before the file exists, reading returns one default entry.
 */
package com.norsarix.sitesources.managers

import com.norsarix.sitesources.MainApplication
import com.norsarix.sitesources.extensions.isUrl
import java.io.File

class RecentManager {
    companion object {
        private const val MAX_URLS = 10

        private val RECENT_FILE =
            File(MainApplication.instance.context.filesDir.absolutePath + "/recent.txt")
    }

    fun addUrl(url: String) {
        val list = mutableListOf<String>()
        list.addAll(getUrls())
        if (url.isUrl()) {
            list.add(0, url)
        }
        // Duplicates are dropped keeping the first, newest copy, then the list is cut to MAX_URLS;
        // the file is rewritten even when url was not accepted.
        RECENT_FILE.writeText(
            list.distinct().take(MAX_URLS).joinToString("\n")
        )
    }

    fun getUrls(): List<String> {
        return if (RECENT_FILE.exists()) {
            RECENT_FILE.readText().split("\n")
        } else {
            listOf("https://google.com")
        }
    }
}

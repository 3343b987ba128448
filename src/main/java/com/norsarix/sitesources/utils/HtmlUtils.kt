/*
 * Extracts page metadata from raw HTML with regular expressions: the title, link-tag icons and the
 * meta charset. parseSite and parseSiteData first decode the bytes as UTF-8 to find the charset,
 * then decode again with it when it differs. parseSite then picks an icon, resolves it against the
 * page URL and bundles everything into SiteInfo.
 */
package com.norsarix.sitesources.utils

import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.regex.Pattern

object HtmlUtils {
    /**
     * Group 1 is the rel value and group 2 the href, so a tag matches only when rel comes before
     * href.
     */
    private const val ICONS_PATTERN = "<link[^>]+?rel=[\"'\\s](icon|apple-touch-icon-precomposed|apple-touch-icon|shortcut icon)[\"'\\s][^>]+?href=[\"']*([^\"'\\s>]+)[\"'\\s>]"
    private const val CHARSET_PATTERN = "<meta[^>]+?charset=[\"']*([^\"'\\s>]+)[\"'\\s>]"
    private const val TITLE_PATTERN = "<title>([^<]*)</title>"

    fun getFullLink(link: String, relativePath: String): String {
        return try {
            URL(URL(link), relativePath).toString()
        } catch (e: Exception) {
            Logger.d(e)
            relativePath
        }
    }

    fun parseIcons(data: String): MutableList<String> {
        val result = mutableListOf<String>()

        try {
            val regex =
                Pattern.compile(ICONS_PATTERN, Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
            val matcher = regex.matcher(data)

            while (matcher.find()) {
                // Hrefs are collected in document order, which getBestIcon relies on.
                result.add(matcher.group(2)!!)
            }

        } catch (e: Exception) {
            Logger.e(e)
        }

        return result
    }

    fun parseTitle(data: String): String? {
        try {
            val regex =
                Pattern.compile(TITLE_PATTERN, Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
            val matcher = regex.matcher(data)

            if (matcher.find()) {
                // Only the first title is returned, with its inner text exactly as written.
                return matcher.group(1)
            }
        } catch (e: Exception) {
            Logger.e(e)
        }

        return null
    }

    fun parseCharset(data: String, default: String = "UTF-8"): String {
        try {
            val regex =
                Pattern.compile(CHARSET_PATTERN, Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
            val matcher = regex.matcher(data)

            if (matcher.find()) {
                return matcher.group(1)
            }
        } catch (e: Exception) {
            Logger.e(e)
        }

        return default
    }

    fun getBestIcon(data: String): String? {
        val icons = parseIcons(data)

        icons.forEach {
            // Picks the first icon whose path lacks ".ico", e.g. favicon.ico then logo.png gives
            // logo.png. An .ico is used only when nothing else exists, and null is returned when
            // there are no icons.
            if (!it.contains(".ico", true)) {
                return it
            }
        }

        return icons.getOrNull(0)
    }

    class SiteInfo(val url: String, val title: String, val icon: String, val charset: String)

    fun parseSite(url: String?, data: ByteArray?, defaultCharset: String? = null): SiteInfo? {
        if (url.isNullOrBlank() || data == null) {
            return null
        }

        var text = String(data, Charsets.UTF_8)
        /**
         * A caller-supplied charset skips detection, and detection falls back to UTF-8.
         */
        val charset = defaultCharset ?: parseCharset(text)

        /**
         * The comparison ignores case. An unknown or invalid charset name keeps the UTF-8 text.
         */
        if (charset.isNotEmpty() && charset.lowercase(Locale.getDefault()) != "utf-8") {
            text = try { String(data, Charset.forName(charset)) } catch (e: IllegalArgumentException) { text }
        }

        /**
         * A missing title or icon becomes an empty string, not null.
         */
        val title = parseTitle(text) ?: ""
        var icon = getBestIcon(text) ?: ""

        /**
         * Hrefs already starting with "http" are kept as they are; all others, including
         * protocol-relative ones, are resolved against url.
         */
        if (icon.isNotEmpty() && !icon.startsWith("http")) {
            icon = getFullLink(url, icon)
        }

        /**
         * charset is the detected or supplied name, even when decoding with it failed and the text
         * stayed UTF-8.
         */
        return SiteInfo(
            url,
            title,
            icon,
            charset
        )
    }

    /**
     * Same decoding as parseSite, but only the decoded text is returned.
     */
    fun parseSiteData(data: ByteArray?, defaultCharset: String? = null): String? {
        if (data == null) {
            return null
        }

        var text = String(data, Charsets.UTF_8)
        val charset = defaultCharset ?: parseCharset(text)

        if (charset.isNotEmpty() && charset.lowercase(Locale.getDefault()) != "utf-8") {
            text = try { String(data, Charset.forName(charset)) } catch (e: IllegalArgumentException) { text }
        }

        return text
    }
}

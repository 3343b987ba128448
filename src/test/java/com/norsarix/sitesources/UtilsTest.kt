/*
 * Tests NetworkUtils.getDataBytes on a refused connection, and HtmlUtils.parseSite and
 * parseSiteData on small pages. The fetch test checks both the null result and the error logs that
 * the failure writes. The parsing test covers title, icon choice and resolution, the declared
 * charset, decoding by that charset, unquoted attribute values, an unknown charset name, and null
 * or blank input.
 */
package com.norsarix.sitesources

import android.util.Log
import com.norsarix.sitesources.utils.HtmlUtils
import com.norsarix.sitesources.utils.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    /** A failed fetch gives null, and its error reaches logcat and the analytics and crash stand-ins. */
    @Test
    fun failedFetchIsLogged() {
        // Binds a free port and closes it at once, so nothing listens there and connecting is
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Cleared, so only this fetch's logs are inspected.
        ShadowLog.clear()
        assertNull(NetworkUtils.getDataBytes("http://127.0.0.1:$closedPort/"))
        val errors = ShadowLog.getLogs().filter { it.type == Log.ERROR }
        // The error is logged under a tag beginning "NetworkUtils", with a message naming
        // ConnectException.
        assertTrue(errors.any { it.tag.startsWith("NetworkUtils") && it.msg.contains("ConnectException") })
        // The same failure is also logged under the two other tags checked here.
        assertTrue(errors.any { it.tag == "AppMetrica" } && errors.any { it.tag == "FirebaseCrashlytics" })
    }

    /** Title, the best icon resolved against the page, the charset, decoding by charset, and no input. */
    @Test
    fun parsesPageInfo() {
        val page = """<html><head><meta charset="utf-8"><title>Hello</title>
            <link rel="icon" href="/favicon.ico"><link rel="apple-touch-icon" href="icons/touch.png">"""
        // The base address is /dir/page.html, so relative hrefs resolve under /dir/.
        val info = HtmlUtils.parseSite("http://127.0.0.1/dir/page.html", page.toByteArray())!!
        assertEquals("Hello", info.title)
        // The apple-touch-icon wins over the plain icon, and its relative href resolves to
        // /dir/icons/touch.png.
        assertEquals("http://127.0.0.1/dir/icons/touch.png", info.icon)
        assertEquals("utf-8", info.charset)

        val cyrillic = "<meta charset=\"windows-1251\"><title>Привет</title>"
        // The bytes are windows-1251, and the result equals the original text, so decoding follows
        // the declared charset.
        assertEquals(cyrillic, HtmlUtils.parseSiteData(cyrillic.toByteArray(Charset.forName("windows-1251"))))

        // Unquoted values that end at the tag's ">", and a charset that Java does not know.
        val bare = HtmlUtils.parseSite("http://127.0.0.1/", "<meta charset=utf-8><title>Hi</title><link rel=\"icon\" href=/a.png><p>".toByteArray())!!
        // Unquoted values stop at the tag's ">", and /a.png resolves against the site root.
        assertEquals(listOf("utf-8", "Hi", "http://127.0.0.1/a.png"), listOf(bare.charset, bare.title, bare.icon))
        // An unknown charset name still gives the text back unchanged for this ASCII input.
        assertEquals("<meta charset=\"x-none\">", HtmlUtils.parseSiteData("<meta charset=\"x-none\">".toByteArray()))

        // A null or blank page address, or null bytes, give null.
        assertNull(HtmlUtils.parseSite(null, page.toByteArray()))
        assertNull(HtmlUtils.parseSite(" ", page.toByteArray()))
        assertNull(HtmlUtils.parseSite("http://127.0.0.1/", null))
        assertNull(HtmlUtils.parseSiteData(null))
    }
}

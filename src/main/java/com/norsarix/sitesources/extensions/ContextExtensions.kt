/*
 * Context helpers that copy text to the clipboard with an optional toast and open a URL in an
 * external app.
 */
package com.norsarix.sitesources.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.norsarix.sitesources.R
import com.norsarix.sitesources.utils.Logger

/**
 * withToast defaults to true, so callers that pass only the text, like the info dialog, show the
 * copied message.
 */
fun Context.copyToClipboard(text: CharSequence, withToast: Boolean = true) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("label", text))

    if (withToast)
        Toast.makeText(this, R.string.message_copied, Toast.LENGTH_SHORT).show()
}

fun Context.openInBrowser(url: String) {
    // Any failure to start the view intent, such as no app being able to handle it, is logged and
    // shown as a toast instead of being thrown.
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        Logger.e(e)
        Toast.makeText(this, R.string.message_no_browser, Toast.LENGTH_SHORT).show()
    }
}

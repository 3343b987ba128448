package com.norsarix.sitesources.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object SoftKeyboardUtils {

    /**
     * Hides the soft keyboard from the focused view's window, or from the window's decor view when
     * nothing has focus.
     */
    fun hide(activity: Activity) {
        val view: View = activity.currentFocus ?: activity.window.decorView
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/*
 * BottomSheetBehavior helpers that post state changes to the main looper, either to show or hide
 * the sheet or to toggle it between collapsed and expanded.
 */
package com.norsarix.sitesources.extensions

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

fun <T : View?> BottomSheetBehavior<T>.setShow(isShow: Boolean) {
    // Posting lets the method be called from any thread, and the state is written later on the
    // main thread.
    Handler(Looper.getMainLooper()).post {
        state = if (isShow) BottomSheetBehavior.STATE_EXPANDED
        else BottomSheetBehavior.STATE_HIDDEN
    }
}

fun <T : View?> BottomSheetBehavior<T>.changeState() {
    Handler(Looper.getMainLooper()).post {
        // Only collapsed and expanded swap with each other; any other state, such as hidden or
        // dragging, is written back unchanged.
        state = when (state) {
            BottomSheetBehavior.STATE_COLLAPSED -> {
                BottomSheetBehavior.STATE_EXPANDED
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                BottomSheetBehavior.STATE_COLLAPSED
            }
            else -> {
                state
            }
        }
    }
}

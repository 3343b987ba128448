/*
 * Helpers that draw bitmaps as circles through RoundedBitmapDrawable, using resources from
 * MainApplication.instance, plus a check for image file names by extension.
 */
package com.norsarix.sitesources.extensions

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.norsarix.sitesources.MainApplication
import com.norsarix.sitesources.utils.Logger
import kotlin.math.max

fun ImageView.setRoundedImage() {
    try {
        // The cast throws when the view holds no drawable or one that is not a bitmap; the catch
        // logs the error and leaves the view unchanged.
        val drawable = drawable as BitmapDrawable
        val bitmap = drawable.bitmap
        val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(MainApplication.instance.context.resources, bitmap)
        roundedBitmapDrawable.isCircular = true
        // The radius is half the longer side, so a 200 by 100 bitmap gives 100f.
        roundedBitmapDrawable.cornerRadius = max(bitmap.width, bitmap.height) / 2.0f

        setImageDrawable(roundedBitmapDrawable)
    } catch (e: Exception) {
        Logger.e(e)
    }
}

fun Bitmap.setRoundedImage(): Bitmap {
    try {
        val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(MainApplication.instance.context.resources, this)
        roundedBitmapDrawable.isCircular = true
        roundedBitmapDrawable.cornerRadius = max(width, height) / 2.0f

        return roundedBitmapDrawable.bitmap!!
    } catch (e: Exception) {
        Logger.e(e)
    }

    // Reached only when the block above throws, and the receiver is returned as it is.
    return this
}

fun String.isImageFileName(): Boolean {
    // Matching is a case-insensitive substring test anywhere in the string, so "photo.PNG?size=2"
    // counts as an image.
    return listOf(".jpg", ".jpeg", ".png", ".ico", ".gif", ".tiff", ".webp")
        .any { this.contains(it, true) }
}

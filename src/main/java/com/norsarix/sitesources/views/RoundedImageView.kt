/*
 * Shows round fallback text that a remote image replaces once Picasso loads it. load() first sets
 * the text and a colour placeholder, and clears the text only on success, so a failed or skipped
 * load leaves the text visible. The only constructor takes an AttributeSet, so the view comes from
 * layout XML.
 */
package com.norsarix.sitesources.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norsarix.sitesources.R
import com.norsarix.sitesources.extensions.isImageFileName
import java.util.Locale

class RoundedImageView(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {

    private val imgIcon: ImageView
    private val txtLetters: TextView

    init {
        inflate(context, R.layout.view_rounded_icon, this)

        imgIcon = findViewById(R.id.img_icon_rounded)
        txtLetters = findViewById(R.id.txt_letters)
    }

    fun load(url: String, text: String? = null, showImage: Boolean = true) {
        txtLetters.text = when {
            text.isNullOrBlank() -> "-"
            else -> text
        }

        // Reset on every call so that an earlier image does not stay visible when no new load
        // starts.
        imgIcon.setImageResource(R.color.colorPrimary)

        if (showImage && url.isNotBlank() && url.isImageFileName()) {
            Picasso.get()
                .load(url)
                .fit()
                .into(imgIcon, object : Callback {
                    override fun onSuccess() {
                        txtLetters.text = ""
                    }

                    override fun onError(e: Exception) {}
                })
        }
    }

    fun String.getIconLetters(): String {
        // The length is taken after trimming. For example, "ab c" has whitespace removed to
        // "abc", giving "AB".
        return when (trim().length) {
            0 -> ""
            1 -> trim().substring(0, 1).uppercase(Locale.getDefault())
            else -> trim().replace("[\\s]".toRegex(), "").substring(0, 2).uppercase(Locale.getDefault())
        }
    }

    /**
     * The index cycles through three colours, so 4 % 3 = 1 gives colorPrimaryDark; a negative
     * index gives a negative remainder and fails the list lookup.
     */
    fun getColorForIndex(index: Int): Int {
        return context.resources.getColor(
            listOf(
                R.color.colorPrimary,
                R.color.colorPrimaryDark,
                R.color.colorAccent
            )[index % 3]
        )
    }
}

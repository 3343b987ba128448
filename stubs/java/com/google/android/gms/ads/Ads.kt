// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here. It has only the members
// the app calls: nothing is fetched, and a banner shows a plain "Ad" placeholder once loaded.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        listener()
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(request: AdRequest) {
        text = "Ad"
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

// Stand-in for AppMetrica, an analytics service that is not rebuilt here: errors and events are
// written to logcat.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log

class YandexMetricaConfig private constructor(val apiKey: String) {
    class Builder(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    private const val TAG = "AppMetrica"

    /**
     * Here activate ignores its context and config and does nothing, unlike AppMetrica, which
     * starts its SDK with the API key.
     */
    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {}

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {}

    @JvmStatic
    fun reportError(message: String, error: String?) {
        Log.e(TAG, "$message: $error")
    }

    @JvmStatic
    fun reportError(message: String, error: Throwable?) {
        Log.e(TAG, "$message: $error")
    }

    @JvmStatic
    fun reportEvent(name: String) {
        Log.i(TAG, name)
    }
}

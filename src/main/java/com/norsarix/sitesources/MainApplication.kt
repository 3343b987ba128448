/*
 * Process-wide setup that runs once per process before any activity starts. It publishes the
 * application object through a static field and records the absolute path of the internal files
 * directory. It then starts the Yandex Metrica, Firebase Analytics and AdMob SDKs. On Android P
 * and later, any process other than the main one gets its own WebView data directory.
 */
package com.norsarix.sitesources

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView

import androidx.multidex.MultiDexApplication

import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class MainApplication : MultiDexApplication() {

    companion object {
        /**
         * The Application object lives as long as the process, so holding it statically does not
         * outlive it.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: MainApplication
    }

    lateinit var context: Context
    lateinit var documentPath: String

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = this
        documentPath = filesDir.absolutePath
        // Application.getProcessName only exists from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            // Android rejects sharing one WebView data directory between processes, so a secondary
            // process gets its own suffix.
            if (packageName != processName) {
                WebView.setDataDirectorySuffix("metrica")
            }
        }
        // Yandex Metrica initialization.
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        YandexMetrica.activate(applicationContext, config)
        // Must follow activate, which gives the SDK its configuration.
        YandexMetrica.enableActivityAutoTracking(this)
        // Firebase initialization.
        FirebaseAnalytics.getInstance(context)
        // AdMob initialization.
        MobileAds.initialize(context) { }
    }

}

/*
 * Helpers for the APK's bundled assets that list a directory, load a file's bytes, or test whether
 * a path opens. Each one catches any exception, logs it through Logger.d, and returns an empty
 * list, null or false instead of throwing.
 */
package com.norsarix.sitesources.utils

import android.content.Context
import java.io.InputStream

object AssetsUtils {
    /**
     * URL prefix under which a WebView loads files from the app's assets.
     */
    const val ASSETS_PATH = "file:///android_asset"

    fun assetsDir(context: Context, assetsDirPath: String, isFullPath: Boolean): List<String> {
        return try {
            context.assets.list(assetsDirPath)!!.map {
                if (isFullPath) {
                    // With isFullPath, each name gets the directory prefixed, e.g. dir "css" and
                    // name "a.css" give "css/a.css".
                    assetsDirPath + "/" + it
                } else {
                    it
                }
            }
        } catch (e: Exception) {
            Logger.d(e)
            listOf()
        }
    }

    fun bytesFromAssetFile(context: Context, filename: String): ByteArray? {
        var buffer: ByteArray?
        try {
            val stream: InputStream = context.assets.open(filename)
            buffer = ByteArray(stream.available())
            stream.read(buffer)
            stream.close()
        } catch (e: Exception) {
            Logger.d(e)
            buffer = null
        }
        return buffer
    }

    fun isFileAssetExists(context:  Context, filePath: String): Boolean {
        val assets = context.resources.assets

        return try {
            // Existence is tested by opening the asset, since a missing path throws and yields
            // false.
            val stream: InputStream = assets.open(filePath)
            stream.close()

            true
        } catch (e: Exception) {
            Logger.d(e)
            false
        }
    }
}

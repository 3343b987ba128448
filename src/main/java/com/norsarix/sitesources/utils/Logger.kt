/*
 * Writes Logcat lines tagged and suffixed with the location of whoever called the public method,
 * and forwards errors and events to Yandex Metrica, Firebase Crashlytics and Firebase Analytics.
 * Every level method goes through log(), which builds the message and the tag from the same fixed
 * stack frame. The call depth from a public method down to the stack lookup must therefore stay
 * unchanged, or the reported location will be wrong.
 */
package com.norsarix.sitesources.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norsarix.sitesources.MainApplication
import com.yandex.metrica.YandexMetrica
import java.util.Locale

object Logger {

    fun v(message: String) {
        log(Log.VERBOSE , message)
    }

    fun i(message: String) {
        log(Log.INFO, message)
    }

    fun d(message: String) {
        log( Log.DEBUG, message)
    }

    fun d(exception: Throwable) {
        log( Log.DEBUG, Log.getStackTraceString(exception))
    }

    fun w(message: String) {
        log( Log.WARN, message)
    }

    fun w(message: String, exception: Throwable) {
        // The message comes first, then a newline and the stack trace; createMessage then adds the
        // caller location after all of it.
        log( Log.WARN, message + "\n" + Log.getStackTraceString(exception))
    }

    fun e(message: String) {
        // The message from log() keeps the call depth that the fixed stack index expects.
        YandexMetrica.reportError(message, log( Log.ERROR, message))
    }

    fun e(exception: Throwable) {
        log( Log.ERROR, Log.getStackTraceString(exception))
        // Yandex gets "error" as its text when the exception has no message, and Crashlytics gets
        // the exception itself.
        YandexMetrica.reportError(exception.message ?: "error", exception)
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    fun logEvent(event: String) {
        // The same event name goes to Firebase Analytics, with no parameters, and to Yandex
        // Metrica.
        FirebaseAnalytics.getInstance(MainApplication.instance.context).logEvent(event, null)
        YandexMetrica.reportEvent(event)
    }

    private fun log(priority: Int, msg: String): String {
        // The finished message is returned so that e(String) can send exactly the text that was
        // printed.
        val message = createMessage(msg, priority)
        Log.println(priority, createTag(), message)
        return message
    }

    // Index 6 skips the logger's own frames and points at the original caller
    private fun getLoggedStackTraceElement(): StackTraceElement {
        return Thread.currentThread().stackTrace[6]
    }

    private fun createMessage(message: String, priority: Int): String {
        val stackTraceElement = getLoggedStackTraceElement()
        val methodName = stackTraceElement.methodName
        val lineNumber = stackTraceElement.lineNumber
        // INFO and above get a full "at class.method(file:line)" line in stack-trace form, while
        // VERBOSE and DEBUG get only a short suffix such as "loaded (onCreate:42)".
        return if (priority >= MIN_WITH_SOURCE_LINK_PRIORITY) {
            String.format(
                Locale.getDefault(),
                "%s\nat %s.%s(%s:%d)", message, stackTraceElement.className, methodName,
                stackTraceElement.fileName, lineNumber
            )
        } else {
            String.format(
                Locale.getDefault(),
                "%s (%s:%d)", message, methodName, lineNumber
            )
        }
    }

    private fun createTag(): String {
        val stackTraceElement = getLoggedStackTraceElement()
        val fileName = stackTraceElement.fileName
        // Only a ".java" suffix is removed, so "Foo.java" gives "Foo" while "Foo.kt" stays as it
        // is.
        return fileName.replace(".java", "")
    }

    private fun getInfo(context: Context): String {
        return String.format("Version: %s\nDevice model: %s\nFirmware version: %s\nBuild number: %s",
            getVersionNumber(context), Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY)
    }

    private fun getVersionNumber(context: Context): String {
        // Falls back to "?" when the package manager cannot find this app's own package.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }
    }


    private val MIN_WITH_SOURCE_LINK_PRIORITY = Log.INFO


}

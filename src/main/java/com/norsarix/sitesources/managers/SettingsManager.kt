/*
 * Wraps the private shared-preferences file named by prefName with typed getters and setters for
 * strings, ints, booleans and longs, plus key removal. Every write opens its own editor and stores
 * one value. It then either commits synchronously or applies asynchronously, as set once per
 * instance by the commit flag. Callers that need the value on disk before continuing should build
 * it with commit set to true.
 */
package com.norsarix.sitesources.managers

import android.content.Context

class SettingsManager(
    val context: Context,
    val commit: Boolean
) {
    private val prefName = "settings"

    /**
     * def is returned when key is absent; a value stored under key with another type makes the
     * typed getter throw ClassCastException.
     */
    fun get(key: String, def: String?): String? {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, def)
    }

    fun put(key: String, value: String?) {
        with(context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()) {
            putString(key, value)
            // commit() blocks until the value is written and returns success; apply() updates
            // memory at once and writes in the background.
            if (commit) {
                commit()
            } else {
                apply()
            }
        }
    }

    fun get(key: String, def: Int): Int {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getInt(key, def)
    }

    fun put(key: String, value: Int) {
        with(context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()) {
            putInt(key, value)
            if (commit) {
                commit()
            } else {
                apply()
            }
        }
    }

    fun get(key: String, def: Boolean): Boolean {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, def)
    }

    fun put(key: String, value: Boolean) {
        with(context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()) {
            putBoolean(key, value)
            if (commit) {
                commit()
            } else {
                apply()
            }
        }
    }

    /**
     * Long accessors have their own names, while the other types share overloaded get/put.
     */
    fun getLong(key: String, def: Long): Long {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getLong(key, def)
    }

    fun putLong(key: String, value: Long) {
        with(context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()) {
            putLong(key, value)
            if (commit) {
                commit()
            } else {
                apply()
            }
        }
    }

    /**
     * After removal, every getter for this key returns its default.
     */
    fun remove(key: String) {
        with(context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()) {
            remove(key)
            if (commit) {
                commit()
            } else {
                apply()
            }
        }
    }
}

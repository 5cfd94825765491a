/*
 * Gives subclasses one place to read and write SharedPreferences, each call naming the file and
 * the key. Every write opens a new editor and commits it at once, so the value is on disk when the
 * call returns, but the calling thread waits for the write.
 */
package com.cynovio.holmes.commons.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Base of the preference stores: every value lives in the private SharedPreferences file named by
 * the caller, under the given key.
 */
open class HolmesPreferences(context: Context) {

    /**
     * The application context is kept where there is one, so holding this object does not keep an
     * activity alive.
     */
    private val context: Context = context.applicationContext ?: context

    fun getSharedPreferences(prefName: String): SharedPreferences =
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    fun getEditor(prefName: String): SharedPreferences.Editor = getSharedPreferences(prefName).edit()

    /**
     * Removes every key in the named file, not only those written through this class.
     */
    fun clearPreference(prefName: String) {
        getEditor(prefName).clear().commit()
    }

    /**
     * A null value removes the key, so later reads get their default.
     */
    fun saveStringPreference(prefName: String, key: String, value: String?) {
        getEditor(prefName).putString(key, value).commit()
    }

    fun getStringPreference(prefName: String, key: String): String? =
            getSharedPreferences(prefName).getString(key, null)

    /**
     * The elvis only satisfies Kotlin's nullability; getString already falls back to defaultValue.
     */
    fun getStringPreference(prefName: String, key: String, defaultValue: String): String =
            getSharedPreferences(prefName).getString(key, defaultValue) ?: defaultValue

    fun saveBooleanPreference(prefName: String, key: String, value: Boolean) {
        getEditor(prefName).putBoolean(key, value).commit()
    }

    fun getBooleanPreference(prefName: String, key: String, defaultValue: Boolean): Boolean =
            getSharedPreferences(prefName).getBoolean(key, defaultValue)

    fun saveIntPreference(prefName: String, key: String, value: Int) {
        getEditor(prefName).putInt(key, value).commit()
    }

    fun getIntPreference(prefName: String, key: String, defaultValue: Int): Int =
            getSharedPreferences(prefName).getInt(key, defaultValue)

    fun saveLongPreference(prefName: String, key: String, value: Long) {
        getEditor(prefName).putLong(key, value).commit()
    }

    fun getLongPreference(prefName: String, key: String, defaultValue: Long): Long =
            getSharedPreferences(prefName).getLong(key, defaultValue)

    companion object {
        const val EMPTY_STRING = ""
    }
}

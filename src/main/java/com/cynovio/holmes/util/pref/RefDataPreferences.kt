/*
 * Stores two reference-data version numbers as longs in the preference file named by
 * PREFS_NAME_REFDATA. Each property getter reads its number from that file, and the matching set
 * function writes it there.
 */
package com.cynovio.holmes.util.pref

import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.presentation.LocationAwareApplication
import org.apache.commons.lang3.StringUtils

class RefDataPreferences: HolmesPreferences(LocationAwareApplication.context) {

    companion object {
        val EMPTY_STRING = StringUtils.EMPTY

        private const val PREFS_NAME_REFDATA = "RefData"
        private const val PREFS_REFDATA_TABLE_MAX_VERSION = "RefDataTableMaxVersion"
        private const val PREFS_REFDATA_VALUE_MAX_VERSION = "RefDataValueMaxVersion"
    }

    /**
     * The getter reads preferences on every access and gives 0 when nothing has been stored yet.
     */
    var refDataTableMaxVersion: Long? = null
        get() = getLongPreference(
                PREFS_NAME_REFDATA,
                PREFS_REFDATA_TABLE_MAX_VERSION,
                0L
        )
        set(value) {field = value}

    /**
     * maxValue must be non-null because !! throws on null; apply returns this instance, so calls
     * can be chained.
     */
    fun setRefDataTableMaxVersion(maxValue: Long?) = apply {
        saveLongPreference(PREFS_NAME_REFDATA, PREFS_REFDATA_TABLE_MAX_VERSION, maxValue!!)
    }

    var refDataValueMaxVersion: Long? = null
        get() = getLongPreference(
                PREFS_NAME_REFDATA,
                PREFS_REFDATA_VALUE_MAX_VERSION,
                0L
        )
        set(value) {field = value}

    fun setRefDataValueMaxVersion(maxValue: Long?) = apply {
        saveLongPreference(PREFS_NAME_REFDATA, PREFS_REFDATA_VALUE_MAX_VERSION, maxValue!!)
    }

}

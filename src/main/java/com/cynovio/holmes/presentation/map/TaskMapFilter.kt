/*
 * Holds the map's task filter choices and the option lists for its spinners, each list starting
 * with the spinner's default entry. The get…DefaultValue methods turn the current choice into the
 * spinner index to show. They pick the lone real option when nothing is chosen.
 */
package com.cynovio.holmes.presentation.map

import android.text.TextUtils
import com.cynovio.holmes.widget.FormSpinner

class TaskMapFilter {
    var tasksStatus: MutableList<String>? = ArrayList()
    var city: String? = null
    var province: String? = null
    var zipCode: String? = null
    // Falls back to a list holding only the spinner's default entry when unset
    var townCityList: MutableList<String>? = null
        get() {
            if (field == null) {
                // The list is built on the first read while unset and kept, so later additions stay.
                val list = ArrayList<String>()
                list.add(FormSpinner.DEFAULT_VALUE)
                field = list
            }
            return field
        }
    var provinceList: MutableList<String>? = mutableListOf(FormSpinner.DEFAULT_VALUE)
    var zipCodeList: MutableList<String>? = mutableListOf(FormSpinner.DEFAULT_VALUE)
    var dueDate: Long = 0
    var isIncludeEarlierDate = false
    var isApplyMapFilter = false
    // Falls back to a list holding only the spinner's default entry when unset
    var serviceTypes: MutableList<String>? = null
        get() {
            if (field == null) {
                val list = ArrayList<String>()
                list.add(FormSpinner.DEFAULT_VALUE)
                field = list
            }
            return field
        }
    var serviceType: String? = null

    /**
     * A two-entry list (default plus one value) with no zip code gives 1; a non-blank zip code is
     * looked up with indexOf (-1 if absent); blank or null gives 0. E.g. [default, "1000"] with
     * zipCode null → 1, with "  " → 0.
     */
    fun getZipCodeDefaultValue(): Int {
        // The return inside let exits the whole method, so ?: 0 is reached only when zipCode is
        // null.
        return if (zipCodeList != null && zipCodeList!!.size == 2 && TextUtils.isEmpty(zipCode)) 1 else {
            zipCode?.trim { it <= ' ' }
                ?.let { return if (!TextUtils.isEmpty(it)) zipCodeList!!.indexOf(zipCode) else 0 }
                ?: 0
        }
    }

    /**
     * Same index rule as the zip code, for province and provinceList.
     */
    fun getProvinceDefaultValue(): Int {
        return if (provinceList != null && provinceList!!.size == 2 && TextUtils.isEmpty(province)) 1 else {
            province?.trim { it <= ' ' }
                ?.let { return if (!TextUtils.isEmpty(it)) provinceList!!.indexOf(province) else 0 }
                ?: 0
        }
    }

    /**
     * Same rule for city; townCityList is never null here, since its getter fills in the default
     * list.
     */
    fun getCityDefaultValue(): Int {
        return if (townCityList != null && townCityList!!.size == 2 && TextUtils.isEmpty(city)) 1 else {
            city?.trim { it <= ' ' }
                ?.let { return if (!TextUtils.isEmpty(it)) townCityList!!.indexOf(city) else 0 }
                ?: 0
        }
    }

    /**
     * serviceType is not trimmed, so a whitespace-only value counts as chosen and goes to indexOf
     * instead of giving 0.
     */
    fun getServiceAreaDefaultValue(): Int {
        return if (serviceTypes != null && serviceTypes!!.size == 2 && TextUtils.isEmpty(serviceType)) 1 else {
            return if (!TextUtils.isEmpty(serviceType)) {
                serviceTypes!!.indexOf(serviceType)
            } else {
                0
            }
        }
    }
}

/*
 * Carries the hints found for a RefDataQuery; a null hint list reads back as empty, so
 * isValueHintEmpty never sees null.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.commons.ui.model.ValueHint

class RefDataQueryResult {
    var valueHintList: List<ValueHint>? = ArrayList()
        get() = field ?: emptyList()
    var refDataQuery: RefDataQuery? = null
    var count: Long = 0

    fun isValueHintEmpty(): Boolean {
        return valueHintList!!.isEmpty()
    }

}

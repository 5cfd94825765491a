/*
 * Hands a value chosen in a dialog, or null, to the caller.
 */
package com.cynovio.holmes.widget.dialog

interface DialogCallback<V> {

    fun setFieldValue(value: V?)
}

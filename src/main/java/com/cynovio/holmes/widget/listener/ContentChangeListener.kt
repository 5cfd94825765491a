/*
 * Adapts TextWatcher to a lambda: only afterTextChanged forwards the edited text, as a String,
 * while the other two callbacks do nothing.
 */
package com.cynovio.holmes.widget.listener

import android.text.Editable
import android.text.TextWatcher

class ContentChangeListener(private val callback: (s: String?) -> Unit) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        callback(s.toString())
    }
}

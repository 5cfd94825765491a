/*
 * Header widget that exposes a container for child widgets and reports its label as its value. A
 * blank label hides the label view, and it has no listeners or required indicator.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.R

import org.apache.commons.lang3.StringUtils

class FormHeader(context: Context, formField: Field, headerId: Int) : FormWidget(context, formField, R.layout.widget_form_header_container, headerId) {

    var widgetContainer: LinearLayout? = null
        private set

    init {
        init()
    }

    override var value: String? = null
        get() = formField.label

    private fun init() {
        widgetContainer = layout.findViewById(R.id.widget_container)
        // Per commons-lang3 isBlank, a null, empty or whitespace-only label counts as blank.
        if (StringUtils.isBlank(formField.label)) {
            val label: TextView = layout.findViewById(R.id.field_label)
            label.visibility = View.GONE
        }
    }

    override fun bindListeners() {

    }

    override fun initRequiredField() {

    }
}

/*
 * Read-only widget that displays text in a TextView, and its getter reads the field's stored value
 * rather than the view.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.widget.TextView

import com.cynovio.holmes.R

class FormLabel (context: Context, formField: Field, headerId: Int) :
        FormWidget(context, formField, R.layout.widget_form_label, headerId) {

    private val labelTextView: TextView

    override var value: String?
        get() = formField.value
        set(value) {
            // Setting only changes the displayed text; the getter keeps reading the field's value.
            labelTextView.text = value
        }

    init {
        labelTextView = layout.findViewById(R.id.field_label_value) as TextView
    }

    override fun bindListeners() {

    }

    override fun initRequiredField() {

    }
}

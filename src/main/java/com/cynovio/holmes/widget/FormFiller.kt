/*
 * Placeholder widget that contributes layout only: its value always reads as null and it binds no
 * listeners.
 */
package com.cynovio.holmes.widget

import android.content.Context

import com.cynovio.holmes.R

class FormFiller(context: Context, field: Field, headerId: Int) : FormWidget(context, field, R.layout.widget_form_filler, headerId) {

    override var value: String? = null
        get() = null

    override fun bindListeners() {

    }

    override fun initRequiredField() {

    }

}

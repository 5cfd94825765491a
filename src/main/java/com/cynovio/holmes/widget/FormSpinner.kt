/*
 * Shows a form field's options in a drop-down. A blank placeholder entry sits at position 0, ahead
 * of the option values. The constructor sets required and builds the views and adapter, and
 * bindListeners wires selection and focus handling afterward. Each selection writes the chosen
 * string through updateFieldValue and then re-runs initRequiredField, which reads formField.value
 * to decide whether to show the required message. An error already on the field overrides that
 * check.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.cynovio.holmes.R

import org.apache.commons.lang3.StringUtils

internal class FormSpinner(context: Context, formField: Field, required: Boolean, headerId: Int) : FormWidget(context, formField, R.layout.widget_form_spinner, headerId) {
    private var requiredText: TextView? = null
    protected var spinner: Spinner? = null
        private set
    protected var adapter: ArrayAdapter<String>? = null
        private set

    /**
     * The getter reads the adapter entry at the selected position, so the placeholder yields
     * DEFAULT_VALUE. The setter selects the index of the first adapter entry equal to the given
     * string.
     */
    override var value: String?
        get() = adapter!!.getItem(spinner!!.selectedItemPosition)
        set(value) {
            spinner!!.setSelection(adapter!!.getPosition(value))
        }

    init {
        this.required = required
        init()
    }

    private fun init() {
        requiredText = layout.findViewById(R.id.field_required_value) as TextView?
        spinner = layout.findViewById(R.id.form_spinner) as Spinner?
        spinner!!.isFocusableInTouchMode = true
        spinner!!.layoutParams = DEFAULT_LAYOUT_PARAMS

        if (StringUtils.isNotBlank(formField.helpText)) {
            spinner!!.prompt = formField.helpText
        } else {
            spinner!!.prompt = ""
        }

        adapter = ArrayAdapter(this.context, android.R.layout.simple_spinner_item)
        adapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // This is added before any option, so position 0 is always the placeholder that
        // onItemSelected treats as no choice.
        adapter!!.add(DEFAULT_VALUE)

        if (formField.options != null) {
            for (option in formField.options!!) {
                adapter!!.add(option.value)
            }
        }

        spinner!!.adapter = adapter
        spinner!!.setSelection(0)

        requiredText?.visibility = if (!formField.hasError()) View.GONE else View.VISIBLE
        requiredText?.text = formField.error
    }

    override fun bindListeners() {

        spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                val selectedValue = parent.getItemAtPosition(pos) as String
                super@FormSpinner.updateFieldValue(selectedValue)
                // Only a real option hides the missing-field indicator; choosing the placeholder
                // leaves it as it was.
                if (pos != 0) {
                    this@FormSpinner.toggleMissingFieldIndicatorDisplay(false)
                }
                this@FormSpinner.initRequiredField()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                super@FormSpinner.updateFieldValue("")
                this@FormSpinner.initRequiredField()
            }
        }

        // Together with focusable-in-touch-mode set in init, gaining focus opens the drop-down at
        // once instead of needing a second tap.
        spinner!!.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                spinner!!.performClick()
            }
        }
    }

    override fun initRequiredField() {
        if (formField.hasError()) {
            return
        }

        if (super.required && TextUtils.isEmpty(formField.value)) {
            requiredText!!.visibility = View.VISIBLE
            requiredText?.text = context.getString(R.string.error_field_required)
        } else {
            requiredText!!.visibility = View.GONE
        }
    }

    companion object {
        val DEFAULT_VALUE = ""
    }
}

package com.cynovio.holmes.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.cynovio.holmes.R
import java.util.ArrayList

/**
 * Form widget containing a group of radio buttons
 */
class FormRadioButton(context: Context, field: Field, required: Boolean, headerId: Int) : FormWidget(context, field, R.layout.widget_form_radio, headerId) {
    /**
     * Used to display error message when the field is mandatory and it has not been completed
     * or if the field has an error
     */
    private var requiredText: TextView? = null
    /**
     * Kept in the same order as the options. The buttons are not in a RadioGroup, so exclusive
     * selection is done by manageSelectedRadion.
     */
    private val radioButtons = ArrayList<RadioButton>()

    override var value: String?
        get(){
            // Null when no button is checked. Otherwise it is the text of the first checked
            // button.
            var value: String? = null
            for (radioButton in radioButtons) {
                if (radioButton.isChecked) {
                    value = radioButton.getText().toString()
                    break
                }
            }
            return value
        }
        set(value) = manageSelectedRadion(value)

    init{
        this.required = required
        init()
    }
    /**
     * Initialize the widget containing a group of radio buttons
     */
    private fun init() {
        requiredText = layout.findViewById<TextView>(R.id.field_required_value)
        val radioLayout = layout.findViewById<LinearLayout>(R.id.field_radio_layout)

        // With no options, no buttons are created and the error text visibility is never set.
        if (formField.options == null) {
            return
        }
        val options = formField.options!!
        for (option in options) {
            val radioButton = RadioButton(context)
            radioButton.setText(option.value)
            radioButton.setFocusableInTouchMode(true)
            // Every focus direction from a button points to the radio layout.
            radioButton.setNextFocusDownId(R.id.field_radio_layout)
            radioButton.setNextFocusForwardId(R.id.field_radio_layout)
            radioButton.setNextFocusLeftId(R.id.field_radio_layout)
            radioButton.setNextFocusRightId(R.id.field_radio_layout)
            radioButton.setNextFocusUpId(R.id.field_radio_layout)
            radioButtons.add(radioButton)
            radioLayout.addView(radioButton)
        }

        // Show error message when the field has error
        requiredText?.setVisibility(if (formField.hasError()) View.VISIBLE else View.GONE)
        requiredText?.setText(formField.error)
    }

    override fun setFormFieldEnabled(isEnabled: Boolean) {
        val fieldLayout = layout.findViewById<View>(R.id.field_radio_layout)
        fieldLayout as ViewGroup
        enableLayoutChildFields(fieldLayout, isEnabled)
    }

    /**
     * Displays the error message if the field is mandatory and it has not been completed
     * Used by the private inner class RadioButtonOnCheckedListener
     */
    override fun initRequiredField() {
        if (formField.hasError()) {
            return
        }

        //to indicate to the user that the field is required
        if (required && TextUtils.isEmpty(formField.value)) {
            // Throws if the layout has no field_required_value view.
            requiredText!!.setVisibility(View.VISIBLE)
            requiredText?.setText(context.getString(R.string.error_field_required))
        } else {
            requiredText!!.setVisibility(View.GONE)
        }
    }

    override fun bindListeners(){
        for (radioButton in radioButtons) {
            // Each button gets its own listener instance.
            radioButton.setOnCheckedChangeListener(RadioButtonOnCheckedListener())
            radioButton.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        // On a RadioButton, toggle only checks an unchecked button. Gaining focus
                        // therefore selects it but never clears it.
                        radioButton.toggle()
                    }
                }
            })
        }
    }

    /**
     * Checks the selected radio button and unchecks the others according to the selected value
     *
     * @param value the selected value
     */
    private fun manageSelectedRadion(value: String?) {
        if(value != null) {
            for (radioButton in radioButtons) {
                // Selection is matched by text, so options with the same text are checked
                // together.
                radioButton.isChecked = radioButton.getText().toString() == value
            }
        } else {
            for (radioButton in radioButtons) {
                radioButton.isChecked = false
            }
        }
    }

    /**
     * handling of the checked status of a radio button
     * and updateFieldValue the formField
     */
    private inner class RadioButtonOnCheckedListener : CompoundButton.OnCheckedChangeListener {

        /**
         * Unchecking events do not clear the stored value. They only refresh the required-field
         * message.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            //a new radio button has just been checked by the user
            if (isChecked) {
                val value = buttonView.getText().toString()
                super@FormRadioButton.updateFieldValue(value)
                super@FormRadioButton.toggleMissingFieldIndicatorDisplay(false)
                // Unchecks the other buttons. Each of those fires this listener with isChecked
                // false, which only re-runs initRequiredField.
                manageSelectedRadion(value)
            }

            //check if the field is required and of a possible error
            initRequiredField()
        }
    }
}

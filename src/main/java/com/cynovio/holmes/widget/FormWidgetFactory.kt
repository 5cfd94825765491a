package com.cynovio.holmes.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.presentation.formdetail.FormLockingManager
import com.cynovio.holmes.widget.listener.ItemChangeCallback
import com.cynovio.holmes.widget.listener.ItemSelectedListener

/**
 * Creates and returns instances of form field view widgets (sub-classes of
 * FormWidget). Acts as a singleton.
 */
class FormWidgetFactory {

    /**
     * The factory is created on first access and reused after that.
     */
    companion object {
        private const val TAG = "FormWidgetFactory"
        // instance of this factory
        private var cachedInstance: FormWidgetFactory? = null

        val instance: FormWidgetFactory
            get() {
                if (cachedInstance == null) {
                    cachedInstance = FormWidgetFactory()
                }
                return cachedInstance!!
            }
    }

    /**
     * Creates a new instance of corresponding FormFieldWidget based on the type and returns it
     */
    private fun createWidget(
        field: Field, context: Context,
        screenAction: String,
        isFieldListRefData: Boolean,
        headerId: Int,
        isEditable: Boolean
    ): FormWidget {

        // The steps run in order: build, indicator, value, listeners, required check. The value is
        // set before listeners are attached, so watchers added in bindListeners do not see the
        // initial assignment.
        val formFieldWidget = createFormFieldWidget(
            field,
            context,
            isFieldListRefData,
            field.isRequired(screenAction),
            headerId,
            isEditable,
            field.isDisabled(screenAction)
        )

        // set the indicator on the field
        formFieldWidget.setIndicator(field.indicator)

        // set the value
        if (!TextUtils.isEmpty(field.value)) {
            formFieldWidget.value = field.value!!
        }

        // bind the edit input watcher to check for value changes
        if (isEditable) {
            formFieldWidget.bindListeners()
        }

        // fire the event to set whether the text input is required or no
        formFieldWidget.initRequiredField()

        return formFieldWidget
    }

    /**
     * Factory to create the form field widget and set is as editable or disabled
     * @param field
     * @param context
     * @param screenAction
     * @param isEditable
     * @param lockingManager
     * @return
     */
    fun createWidget(
        field: Field,
        context: Context,
        screenAction: String,
        isEditable: Boolean,
        lockingManager: FormLockingManager,
        isFieldRefData: Boolean,
        headerId: Int
    ): FormWidget {

        // Locks must be loaded before setEnabled, because setEnabled reads affectingLocks to
        // decide whether the field is editable.
        val formWidget = createWidget(field, context, screenAction, isFieldRefData, headerId, isEditable)

        // init the locking helper
        lockingManager.initWidgetLocks(formWidget)

        // set the state
        formWidget.setEnabled(isEditable, field.isDisabled(screenAction))

        return formWidget
    }

    /**
     * Create the widget matching the type of the field
     */
    private fun createFormFieldWidget(
        field: Field,
        context: Context,
        isFieldListRefData: Boolean,
        required: Boolean,
        headerId: Int,
        editable: Boolean,
        stateDisabled: Boolean
    ): FormWidget {

        // This only logs a warning. The widget is still built, and its header-lock check then
        // matches only locks whose header id is also -1.
        if (headerId == -1) {
            Logger.w(TAG, "Invalid header id. Signature locking may not work”")
        }

        val formFieldWidget: FormWidget

        val type = field.type

        // HEADER1 and FILLER both map to FormFiller.
        if (FieldType.CHECK.intValue == type) {
            formFieldWidget = FormCheckBoxGroup(context, field, required, headerId)
        } else if (FieldType.HEADER1.intValue == type) {
            formFieldWidget = FormFiller(context, field, headerId)
        } else if (FieldType.HEADER2.intValue == type) {
            formFieldWidget = FormHeader(context, field, headerId)
        } else if (FieldType.LIST.intValue == type) {
            // For LIST and NUMBER, reference data switches to a search autocomplete.
            if (isFieldListRefData) {
                formFieldWidget = FormSearchAutoComplete(context, field, required, headerId)
            } else {
                formFieldWidget = FormSpinner(context, field, required, headerId)
            }
        } else if (FieldType.PHOTO.intValue == type) {
            formFieldWidget = FormPhoto(context, field, required, headerId, editable)
        } else if (FieldType.RADIO.intValue == type) {
            formFieldWidget = FormRadioButton(context, field, required, headerId)
        } else if (FieldType.FILLER.intValue == type) {
            formFieldWidget = FormFiller(context, field, headerId)
        } else if (FieldType.DATE.intValue == type) {
            // Date widgets get null picker options. Only TIME and DATETIME get 24-hour options.
            if (field.isTodayOnlyEnabled) {
                formFieldWidget = FormDateToday(context, field, null, required, headerId)
            } else {
                formFieldWidget = FormDate(context, field, null, required, headerId)
            }
        } else if (FieldType.TIME.intValue == type) {
            val options = DateTimePickerOptions()
                .setMilitaryTime_2(true)
            if (field.isNowOnlyEnabled) {
                formFieldWidget = FormTimeNow(context, field, options, required, headerId)
            } else {
                formFieldWidget = FormTime(context, field, options, required, headerId)
            }
        } else if (FieldType.DATETIME.intValue == type) {
            val options = DateTimePickerOptions()
                .setMilitaryTime_2(true)
            formFieldWidget = FormDateTime(context, field, options, required, headerId)
        } else if (FieldType.ESIGNATURE.intValue == type) {
            formFieldWidget = FormSignature(context, field, required, headerId)
        } else if (FieldType.ADDRESS.intValue == type) {
            formFieldWidget = FormAddress(context, field, required, headerId)
        } else if (FieldType.CONTACTNO.intValue == type) {
            // Only the plain contact widget receives the screen-disabled state directly.
            formFieldWidget = if (field.otp){
                FormMobileNoWithOTP(context, field, required, headerId)
            }else{
                FormContactNo(context, field, required, headerId, stateDisabled)
            }
        }
        else if (FieldType.EMAIL.intValue == type) {
            formFieldWidget = FormEmail(context, field, required, headerId)
        } else if (FieldType.LABEL.intValue == type) {
            formFieldWidget = FormLabel(context, field, headerId)
        } else if (FieldType.CALCULATION.intValue == type) {
            formFieldWidget = FormCalculation(context, field, required, headerId)
        } else if (FieldType.NUMBER.intValue == type) {
            formFieldWidget = if(isFieldListRefData){
                FormSearchAutoComplete(context, field, required, headerId)
            }else {
                FormNumber(context, field, required, headerId)
            }
        } else if (FieldType.BARCODE.intValue == type) {
            formFieldWidget = FormBarcode(context, field, required, headerId)
        } else if (FieldType.RANDOMCODEGENERATOR.intValue == type) {
            formFieldWidget = FormRandomCodeGenerator(context, field, required, headerId)
        } else {
            // fall back to a plain text field
            formFieldWidget = FormEditText(context, field, required, headerId)

        }

        return formFieldWidget
    }

    /**
     * Create a spinner widget for a list of options to select from
     * @param label
     * @param isRequired
     * @param options
     * @param defaultOption
     * @param eventCallback
     * @param context
     * @return
     */
    fun createSpinnerWidget(
        label: String,
        isRequired: Boolean,
        options: List<String>,
        defaultOption: Int,
        eventCallback: ItemChangeCallback?, context: Context
    ): View {
        // This builds a plain view, not a FormWidget, so it takes no part in locking or dirty
        // tracking.
        val parentLayout = LinearLayout(context)
        parentLayout.orientation = LinearLayout.VERTICAL
        parentLayout.layoutParams = FormWidget.DEFAULT_LAYOUT_PARAMS

        // the label to the spinner
        val labelTv = TextView(context)
        labelTv.text = label

        // the looks of the spinner
        val spinnerAdapter = ArrayAdapter<String>(
            context, android.R.layout.simple_spinner_item
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        for (option in options) {
            spinnerAdapter.add(option)
        }

        val spinner = Spinner(context)
        // set the adapter
        spinner.adapter = spinnerAdapter
        // set the default option
        spinner.setSelection(defaultOption)
        // lock the spinner when there is only one option
        if (options.size == 1) {
            spinner.isEnabled = false
        }
        // the spinner is only selectable when a callback is given
        if (eventCallback != null) {
            spinner.onItemSelectedListener = ItemSelectedListener(eventCallback)
            // space for the required field error
            if (isRequired) {
                // This view has no text and is added before the label, so it sits above the label
                // in the vertical layout.
                val error = TextView(context)
                error.visibility = View.VISIBLE
                parentLayout.addView(error)
            }
        } else {
            // Without a callback the spinner is display-only.
            spinner.isEnabled = false
        }

        // add the label and spinner to the layout
        parentLayout.addView(labelTv)
        parentLayout.addView(spinner)

        return parentLayout
    }
}

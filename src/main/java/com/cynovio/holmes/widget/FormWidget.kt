package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.StringUtils
import com.cynovio.holmes.model.FormFieldIndicator
import com.cynovio.holmes.model.LockFieldType
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockCreatedEvent
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockRemovedEvent
import com.cynovio.holmes.presentation.taskdetail.model.FormLock
import com.cynovio.holmes.util.TypeFaces

/**
 * Base for every form field view. It inflates the widget layout, keeps the field's dirty and error
 * state in step with the model, and enables or disables its inputs from screen state and affecting
 * locks.
 */
abstract class FormWidget(
    context: Context,
    // model field that this view renders
    val formField: Field,
    // layout resource id that this widget is rendered on
    widgetLayoutId: Int,
    // associated header id of this widget's parent
    val headerId: Int
) {

    var context: Context = context

    // form id from the parent form mobile id of this field
    val formId: Int?

    // layout of this form
    val layout: LinearLayout
    val fieldIndicator: TextView?
    val missingFieldIndicator: ImageView?
    // keep track of the current locks from the header tasks list on the views
    var affectingLocks: MutableSet<FormLock>? = null
    var originalFieldValue: String?

    /**
     * Value of this field
     */
    abstract var value: String?

    private var disabled: Boolean = false
    var isDirty: Boolean = false
        internal set
    var required: Boolean = false
    var isEditable: Boolean = false
        private set

    init {
        this.context = context
        this.formId = this.formField.form?.formMobileId
        this.affectingLocks = HashSet()

        // create the layout
        val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the caller must attach it. The layout's root must be a
        // LinearLayout or this cast throws.
        this.layout = inflater.inflate(widgetLayoutId, null) as LinearLayout

        // set up the indicator
        this.fieldIndicator = layout.findViewById(R.id.field_indicator)
        fieldIndicator?.typeface = TypeFaces.getFontAwesome(this.context)

        // default the missing indicator to visible. This can be changed later when the field's
        // run the check to see if it needs to display the indicator
        missingFieldIndicator = layout.findViewById(R.id.missing_field_indicator)
        // The field's own required check may hide this later through
        // toggleMissingFieldIndicatorDisplay.
        missingFieldIndicator?.visibility = View.VISIBLE

        // keep track of the original field value if there is one
        originalFieldValue = formField.value

        // Set up the label if it has one
        initLabel()
    }

    /**
     * Get the content to display as the label's text.
     * THis will append the help text if present to the label text
     * @return Label text content
     */
    protected val labelTextContent: String
        get() = if (TextUtils.isEmpty(formField.helpText)) {
            formField.label
        } else {
            // For example, label "Weight" with help text "kg" gives "Weight (kg)".
            String.format("%s (%s)", formField.label, formField.helpText)
        }

    /**
     * Set the label text for this form widget if the layout has one
     */
    private fun initLabel() {
        // get the reference to the label and/ or input layout
        val labelTv = layout.findViewById<TextView>(R.id.field_label)
        val textInputLayout = layout.findViewById<TextInputLayout>(R.id.field_edit_input_layout)

        // A hint already set on the TextInputLayout is kept. The label then goes to the TextView,
        // if there is one.
        if (textInputLayout != null && TextUtils.isEmpty(textInputLayout.hint)) {
            textInputLayout.hint = labelTextContent
        } else if (labelTv != null) {
            labelTv.text = labelTextContent
        }
    }

    /**
     * Traversal through the view group children and enable all text edit fields
     * @param layout    Layout to look through
     * @param isEnabled True if this function should enable the fields, false if the function should
     * disable the fields
     */
    fun enableLayoutChildFields(layout: ViewGroup, isEnabled: Boolean?) {
        // Only direct children are visited, not nested view groups. For a TextInputLayout only its
        // edit text is toggled. A null isEnabled throws.
        for (i in 0 until layout.childCount) {
            val child = layout.getChildAt(i)

            if (child is TextInputLayout) {
                // fetch the input edit text
                if (child.editText != null) {
                    child.editText!!.isEnabled = isEnabled!!
                }
            } else {
                child.isEnabled = isEnabled!!
            }
        }
    }

    abstract fun initRequiredField()

    /**
     * Check to see if this field is required. If it is flag it to the user in the UI
     */
    open fun initTextInputLayoutRequired(value: String?, textInputLayout: TextInputLayout?) {
        val stringValue = StringUtils.trimToEmpty(value)

        if (textInputLayout == null) {
            return
        }

        // check to see if the field is required
        if (this.required) {
            // if the value is empty and the field is required, flag it as needing to be filled
            if (TextUtils.isEmpty(stringValue)) {
                textInputLayout.isErrorEnabled = true
                textInputLayout.error = context.resources.getString(R.string.error_field_required)
            } else {
                // if the value is not empty, turn the error off
                textInputLayout.isErrorEnabled = false
                textInputLayout.error = null
            }
        } else {
            // turn off the error
            textInputLayout.isErrorEnabled = false
            textInputLayout.error = null
        }
    }

    /**
     * Check to see if the field has an error, if so flag the widget with the error

     * @param textInputLayout
     */
    fun showError(textInputLayout: TextInputLayout?) {
        // Both calls follow hasError(), so a field that no longer has an error gets its message
        // cleared.
        textInputLayout?.isErrorEnabled = formField.hasError()
        textInputLayout?.error = if (formField.hasError()) formField.error else null
    }

    /**
     * Add a text watcher to this view that will track any changes on the view and mark
     * the field as dirty
     */
    abstract fun bindListeners()

    /**
     * Public for calling on views that are not currently rendered. To lock the fields on
     * views that are not currently displayed re-lock them when the view is displayed
     * @param isLocked True to lock the field, false to allow the user to interact with the view
     */
    open fun lockField(isLocked: Boolean) {
        // not allowed to disable this field because of UI state
        if (disabled) {
            // A screen-level disable wins. Lock changes never re-enable or re-disable the field.
            return
        }
        setFormFieldEnabled(!isLocked && isEditable)
    }

    /**
     * Fire off an event checking to see if whether it needs to lock the field or not from user interaction
     * @param lockCreatedEvent
     */
    fun onLockCreated(lockCreatedEvent: LockCreatedEvent) {
        // check if it is affected by the lock
        if (!isAffectedByLock(lockCreatedEvent.formLock)) {
            return
        }
        lockField(true)
    }

    /**
     * Fire off an event checking to see if whether it needs to remove the locked state of the field to have user interaction return.
     * @param lockRemovedEvent
     */
    open fun onLockRemoved(lockRemovedEvent: LockRemovedEvent) {
        // check if it is affected by the lock
        if (!isAffectedByLock(lockRemovedEvent.formLock)) {
            return
        }

        // no longer have a lock
        if (affectingLocks!!.isEmpty()) {
            lockField(false)
        }
    }

    /**
     * Determine whether this lock is affecting this field or not
     * @param formLock
     * @return True if the lock affects this field
     */
    private fun isAffectedByLock(formLock: FormLock): Boolean {

        // only locking types can affect the field
        val lockFieldType = formLock.lockFieldType!!
        if (!lockFieldType.isLocking) {
            return false
        }

        // check to see if it's the field's header
        val isHeaderLock = headerId == formLock.headerId
        // lock on this field's form at a level above the header
        val isFormLock =
            formId != null && formId == formLock.formId && lockFieldType.intValue > LockFieldType.HEADER.intValue
        // lock at a higher level than field, so the form can no longer be edited
        val isTaskLock = lockFieldType.intValue > LockFieldType.FORM.intValue
        return isHeaderLock || isFormLock || isTaskLock
    }

    /**
     * Set whether the form is enabled by default and the task status for this screen. If it isn't editable then
     * set the the field to be disabled
     * @param isEditable      True when it is in a state that is editable for the user
     * @param isDisabledOnScreen      True to disable the fields. Some screens cannot be edited.
     */
    open fun setEnabled(isEditable: Boolean, isDisabledOnScreen: Boolean) {
        // store the states
        disabled = isDisabledOnScreen
        this.isEditable = isEditable

        // The widget starts out disabled and stays that way when the screen disables it.
        var disableWidget = true
        val lockCheckingHelper = this.affectingLocks
        // first see the the widget isn't disabled at the UI level (locked from editing)
        if (!isDisabledOnScreen) {
            // check to see form/UI states can edit the field
            disableWidget = !(isEditable)

            // check the lock states
            if (!disableWidget) {
                // A null lock set counts as locked, as does any lock still present.
                disableWidget = lockCheckingHelper == null || !lockCheckingHelper.isEmpty()
            }
        }

        setFormFieldEnabled(!disableWidget)
    }

    /**
     * Show or hide the missing field indicator of a required field
     * @param show True to show the indicator, false to hide it
     */
    fun toggleMissingFieldIndicatorDisplay(show: Boolean) {
        // Non-required fields never change the indicator's visibility.
        if (missingFieldIndicator != null && required) {
            if (show) {
                missingFieldIndicator.visibility = View.VISIBLE
            } else {
                missingFieldIndicator.visibility = View.GONE
            }
        }
    }

    fun setIndicator(indicatorType: Int) {
        // Zero means no indicator. A non-zero value that matches neither type shows the indicator
        // with its existing text.
        if (fieldIndicator == null || indicatorType == 0) {
            return
        }

        // turn the indicator on
        fieldIndicator.visibility = View.VISIBLE
        // check to see which indicator type is on the field
        if (FormFieldIndicator.DueDate.value == indicatorType) {
            fieldIndicator.text = context.resources.getString(R.string.icon_clock)
        }
        if (FormFieldIndicator.DispatchAddress.value == indicatorType) {
            fieldIndicator.text = context.resources.getString(R.string.icon_map_marker)
        }
    }

    /**
     * Enable or disable the layout view. Assume the widget has a reference to a text input layout and enable
     * or disable it there.
     * @param enabled True to enable the layout false to disable user interaction
     */
    open fun setFormFieldEnabled(enabled: Boolean) {
        enableLayoutChildFields(layout, enabled)
    }

    companion object {
        private const val TAG = "FormWidget"
        val DEFAULT_LAYOUT_PARAMS = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    open fun updateFieldValue(value: String?) {

        // compare what was originally there. If there wasn't anything previously then it's dirty if
        // it has anything written
        isDirty = if (originalFieldValue == null) {
            !(value == null || value.isBlank())
        } else {
            originalFieldValue != value
        }

        // if it is dirty clear the error
        if (isDirty) {
            // Going back to the original value does not restore a cleared error.
            formField.error = null
        }
        formField.value = value
        formField.isDirty = this.isDirty
    }

    open fun updateMobileFieldValue(mobileValue: String?) {

        // compare what was originally there. If there wasn't anything previously then it's dirty if
        // it has anything written
        isDirty = if (originalFieldValue == null) {
            mobileValue != null
        } else {
            originalFieldValue != mobileValue
        }

        formField.mobileValue = mobileValue
    }

    override fun toString(): String {
        return formField.label
    }
}

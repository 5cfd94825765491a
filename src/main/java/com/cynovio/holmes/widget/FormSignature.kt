/*
 * Binds a signature form field to its layout: a take-signature control, a delete control, a
 * preview and labels for capture time and location. Visibility is chosen from the field's data: an
 * archived attachment, an attachment whose stored photo has no bytes, or simply whether value or
 * mobileValue is filled. Value changes go through updateFieldValue, which clears the field on
 * null, refreshes visibility and the required message, and, for locking field types, posts a
 * LockCreatedEvent or LockRemovedEvent on the shared EventBus. onLockRemoved reacts to such events
 * by clearing this signature when the removed lock's scope covers it, then posts its own removal.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.model.LockFieldType
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockCreatedEvent
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockRemovedEvent
import com.cynovio.holmes.presentation.taskdetail.model.FormLock
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.util.DateTimeUtil
import com.google.common.eventbus.EventBus
import java.text.MessageFormat

class FormSignature : FormWidget {

    /**
     * Bus on which this widget posts LockCreatedEvent and LockRemovedEvent for its own field.
     */
    private val eventBus: EventBus = EventBusFactory.getInstance().getEventBus()
    private val photoService: PhotoService

    var takeSignatureButton: EditText? = null
        private set
    var deleteSignatureButton: ImageView? = null
        private set
    private var labelText: TextView? = null
    private var requiredText: TextView? = null
    var signaturePreview: ImageView? = null
        private set
    var signaturePreviewLayout: View? = null
        private set
    private var signatureCapturedDatetime: TextView? = null
    private var signatureLatLong: TextView? = null
    private var signatureAccuracy: TextView? = null
    private var signatureLocDatetime: TextView? = null

    /**
     * The setter calls the superclass updateFieldValue directly, skipping this class's override,
     * so assigning value does not clear the signature, refresh visibility or post lock events.
     */
    override var value: String?
        get() = formField.value
        set(value) {
            super.updateFieldValue(value)
        }

    /**
     * required is assigned before init and initRequiredField run, because initRequiredField reads
     * super.required.
     */
    constructor(context: Context, formField: Field, required: Boolean, headerId: Int) : super(context, formField, R.layout.widget_form_signature, headerId) {
        this.photoService = PhotoService()
        this.required = required
        init()
        initRequiredField()
    }

    /**
     * Looks up the views, then picks a state from the attachment. Archived: shows the archive
     * marker and hides preview, delete and take controls. Mobile file whose stored photo is empty:
     * shows a missing-image placeholder and keeps delete available. The visibility updates that
     * follow run after these branches and can change the take button and label again.
     */
    private fun init() {
        requiredText = layout.findViewById(R.id.field_required_value)
        labelText = layout.findViewById(R.id.field_label)

        takeSignatureButton = layout.findViewById(R.id.take_signature_button)
        deleteSignatureButton = layout.findViewById(R.id.signature_delete)
        signaturePreview = layout.findViewById(R.id.signature_preview)
        signaturePreviewLayout = layout.findViewById(R.id.signature_preview_layout)

        signatureCapturedDatetime = layout.findViewById(R.id.signature_sign_datetime)
        signatureLatLong = layout.findViewById(R.id.signature_lat_long)
        signatureAccuracy = layout.findViewById(R.id.signature_accuracy)
        signatureLocDatetime = layout.findViewById(R.id.signature_loc_datetime)

        val field = formField as FormField
        val attachment = field.attachment

        if (attachment != null && attachment.isArchive) {
            val archiveValue = layout.findViewById<View>(R.id.field_archive_value)
            archiveValue.visibility = View.VISIBLE

            if (this.signaturePreview != null) {
                signaturePreview!!.visibility = View.GONE
            }
            if (this.deleteSignatureButton != null) {
                deleteSignatureButton!!.visibility = View.GONE
            }
            if (this.takeSignatureButton != null) {
                takeSignatureButton!!.visibility = View.GONE
            }
        } else if (attachment != null && attachment.mobileFileName != null) {
            // mobileValue is used here as the numeric id of a stored photo.
            if (field.mobileValue != null && isFileEmpty(field.mobileValue!!)) {
                val missingAttachmentImage = layout.findViewById<ImageView>(R.id.missing_attachment_image)
                missingAttachmentImage.visibility = View.VISIBLE
                //Image not visible if there is no attachment, instead display a missing image
                if (this.signaturePreview != null) {
                    signaturePreview!!.visibility = View.GONE
                }
                if (this.deleteSignatureButton != null) {
                    deleteSignatureButton!!.visibility = View.VISIBLE
                }
                if (this.takeSignatureButton != null) {
                    takeSignatureButton!!.visibility = View.GONE
                }
            }
        }
        if (this.takeSignatureButton != null) {
            // While no signature exists the label is hidden, so the field's label text appears as
            // the button's hint instead.
            takeSignatureButton!!.hint = labelTextContent
        }

        updateLabelTextVisibility()
        updateTakeSignatureButtonVisibility()
        updateAdditionalSignatureDetails()
        // An existing validation error is shown here; initRequiredField returns early when
        // hasError is true, so this message is not overwritten.
        if (requiredText != null) {
            requiredText!!.visibility = if (field.hasError()) View.VISIBLE else View.GONE
            requiredText!!.text = field.error
        }
    }

    /**
     * Parses the path as an Int id, which throws NumberFormatException on non-numeric text.
     * Returns true when no photo is found, or its bytes are null or zero length.
     */
    private fun isFileEmpty(path: String): Boolean {
        val photo = photoService.find(path.toInt())
        return photo?.imageBytes == null || photo.imageBytes!!.size == 0
    }


    private fun updateTakeSignatureButtonVisibility() {
        val f = formField
        // Either field counts. Example: value null and mobileValue "12" gives true, so the take
        // button is hidden.
        val hasSignature =
                !TextUtils.isEmpty(f.mobileValue) || !TextUtils.isEmpty(f.value)
        takeSignatureButton?.visibility = if (hasSignature) View.GONE else View.VISIBLE
    }

    private fun updateLabelTextVisibility() {
        val f = formField
        val hasSignature =
                !TextUtils.isEmpty(f.mobileValue) || !TextUtils.isEmpty(f.value)
        // Shown only when a signature exists; this is the inverse of the take button's rule.
        labelText?.visibility = if (hasSignature) View.VISIBLE else View.GONE
    }

    private fun updateAdditionalSignatureDetails() {
        val f = formField as FormField
        if (f.attachment != null) {
            val at = f.attachment!!
            showAdditionalSignatureDetails(at.capturedLocation != null, at, at.capturedLocation)
        }
    }

    /**
     * Describes this field's lock by type, form mobile id and header id; form!! requires the field
     * to belong to a form.
     */
    private fun createFormLock(field: FormField): FormLock {
        return FormLock.Builder()
                .setLockFieldType(LockFieldType.fromInt(field.lockFieldType))
                .setFormId(field.form!!.formMobileId)
                .setHeaderId(headerId)
                .build()
    }

    /**
     * Resets value, mobileValue and attachment and marks the field dirty. Label and take-button
     * visibility are left alone, so callers refresh them afterwards.
     */
    private fun clearSignature() {
        val field = formField as FormField
        field.value = null
        field.isDirty = true
        field.mobileValue = null
        field.attachment = null
        signaturePreview?.setImageURI(null)
        signaturePreviewLayout?.visibility = View.GONE
        takeSignatureButton?.isEnabled = true
    }

    /**
     * A field error takes priority. Otherwise a required field with an empty value shows the
     * required message; only value is checked here, not mobileValue.
     */
    override fun initRequiredField() {
        if (formField.hasError()) {
            return
        }
        if (super.required && TextUtils.isEmpty(formField.value)) {
            requiredText?.visibility = View.VISIBLE
            requiredText?.text = context.getString(R.string.error_field_required)
        } else {
            requiredText?.visibility = View.GONE
        }
    }

    override fun bindListeners() {
        // Gaining focus triggers a click, so focus navigation acts like a tap. The click handlers
        // themselves are attached elsewhere.
        takeSignatureButton?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                takeSignatureButton?.performClick()
            }
        }

        deleteSignatureButton?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                deleteSignatureButton?.performClick()
            }
        }
    }

    /**
     * isLocked is not read; the take button is disabled only when the widget is not editable, then
     * visibility is recomputed.
     */
    override fun lockField(isLocked: Boolean) {
        if (!isEditable) {
            takeSignatureButton?.isEnabled = false
        }
        updateTakeSignatureButtonVisibility()
    }

    override fun onLockRemoved(lockRemovedEvent: LockRemovedEvent) {
        super.onLockRemoved(lockRemovedEvent)
        val fl = lockRemovedEvent.formLock
        val flt = fl.lockFieldType
        val field = formField as FormField
        val hasSignature = !TextUtils.isEmpty(field.mobileValue) || !TextUtils.isEmpty(field.value)
        val lt = field.lockFieldType

        // Lock scopes are compared by intValue; a larger value than HEADER or FORM counts as a
        // wider lock.
        val isSameRepeatableHeader = headerId == fl.headerId
        val isSameForm = this.formId != null && this.formId == fl.formId

        // flt!! requires the removed lock to carry a lock type.
        val isRemovedAboveHeader = flt!!.intValue > LockFieldType.HEADER.intValue
        val isRemovedAboveForm = flt.intValue > LockFieldType.FORM.intValue
        val isFieldAboveHeader = lt > LockFieldType.HEADER.intValue
        val isFieldAboveForm = lt > LockFieldType.FORM.intValue

        // clear a filled locking field when the removed lock covers its header or form,
        // or when either lock type is above FORM
        if (hasSignature && LockFieldType.fromInt(lt).isLocking && flt.isLocking
                && ((isSameRepeatableHeader || isSameForm && (isFieldAboveHeader || isRemovedAboveHeader))
                || isFieldAboveForm || isRemovedAboveForm)) {
            // Example: a lock removed from another header of the same form clears this field only
            // if either lock type's intValue is above HEADER's. A type above FORM clears it even
            // across forms.
            clearSignature()
            updateTakeSignatureButtonVisibility()
            updateLabelTextVisibility()
            val lock = createFormLock(field)
            // Posting a removal for this field lets widgets locked by it clear in turn, so
            // removals cascade. If this widget receives its own event again, hasSignature is now
            // false and nothing repeats.
            eventBus.post(LockRemovedEvent(lock))
        }
    }

    /**
     * A null value means delete: the signature is cleared, and for a locking field type a
     * LockRemovedEvent replaces the LockCreatedEvent sent for a non-null value.
     */
    override fun updateFieldValue(value: String?) {
        super.updateFieldValue(value)
        val field = formField as FormField
        val isDelete = value == null
        if (isDelete) {
            clearSignature()
        }
        updateTakeSignatureButtonVisibility()
        updateLabelTextVisibility()
        initRequiredField()
        if (LockFieldType.fromInt(field.lockFieldType).isLocking) {
            if (!isDelete) {
                eventBus.post(LockCreatedEvent(createFormLock(field)))
            } else {
                eventBus.post(LockRemovedEvent(createFormLock(field)))
            }
        }
    }

    override fun setEnabled(isEditable: Boolean, isDisabledOnScreen: Boolean) {
        super.setEnabled(isEditable, isDisabledOnScreen)
        // Field input is enabled only when editable and not disabled on screen. The delete button
        // also needs data to be present.
        setFormFieldEnabled(!isDisabledOnScreen && isEditable)
        val field = super.formField as FormField
        val hasData = !TextUtils.isEmpty(field.mobileValue) || !TextUtils.isEmpty(field.value)
        deleteSignatureButton?.visibility = if (isEditable && hasData) View.VISIBLE else View.GONE
    }

    /**
     * The caller decides isLocationAvailable; the individual fields of capturedLocation can still
     * be null. A null capture time leaves the previous date text unchanged.
     */
    fun showAdditionalSignatureDetails(isLocationAvailable: Boolean, taskAttachment: TaskAttachment?, capturedLocation: Address?) {
        //captured date and time
        if (taskAttachment?.capturedDateTime != null) {
            signatureCapturedDatetime?.text = DateTimeUtil.MOBILE_DATE_FORMAT.format(taskAttachment.capturedDateTime)
        }

        //captured location
        if (isLocationAvailable) {
            signatureAccuracy?.visibility = View.VISIBLE
            signatureLocDatetime?.visibility = View.VISIBLE
            signatureLatLong?.text = MessageFormat.format(context.getString(R.string.lbl_photo_lat_long), capturedLocation?.latitude, capturedLocation?.longitude)
            val accuracy = capturedLocation?.accuracy
            if (accuracy != null) {
                // Accuracy is converted to Float before it is passed to the localized pattern.
                signatureAccuracy?.text = MessageFormat.format(context.getString(R.string.lbl_photo_accuracy), accuracy.toFloat())
            }

            if (capturedLocation?.timestamp != null) signatureLocDatetime?.text = DateTimeUtil.MOBILE_DATE_FORMAT.format(capturedLocation.timestamp)
        } else {
            // location not available.
            signatureLatLong?.text = context.getString(R.string.lbl_photo_no_location_found)
            // Without a location only the not-found text remains; accuracy and location time are
            // hidden.
            signatureAccuracy?.visibility = View.GONE
            signatureLocDatetime?.visibility = View.GONE
        }
    }
}

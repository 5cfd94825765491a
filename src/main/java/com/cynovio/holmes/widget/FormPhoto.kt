/*
 * Shows a single photo field in a form: it picks a preview source, shows the capture time and
 * location, and lets the user remove the photo. On construction it binds its views from the
 * layout, then chooses between an archive marker, a missing-file placeholder, a local preview from
 * mobileValue and a server thumbnail built from the attachment id. The label and take-photo button
 * follow one rule, that any non-empty mobileValue or value counts as a photo, and it is re-applied
 * after each value change, lock and delete. Deleting asks for confirmation, clears both values and
 * the attachment, marks the field dirty and posts a DeleteTaskAttachmentEvent. loadImage puts a
 * newly captured file into the preview.
 */
package com.cynovio.holmes.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.DeleteTaskAttachmentEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.util.TaskAttachmentUtil

import java.io.File
import java.text.MessageFormat
import java.util.ArrayList

class FormPhoto(context: Context, field: Field, required: Boolean, headerId: Int, isEditable: Boolean) :
    FormWidget(context, field, R.layout.widget_form_photo, headerId) {

    /**
     * Session store whose baseUrl is the host for server-side attachment thumbnails.
     */
    private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance()

    private var requiredText: TextView? = null
    private var labelText: TextView? = null
    private var deletePhotoButton: View? = null
    /**
     * Callers may read this button and the two preview views below, but only this class replaces
     * them.
     */
    var takePhotoButton: EditText? = null
        private set
    var imagePreviewLayout: View? = null
        private set
    var imageViewFormPhoto: ImageView? = null
        private set
    private var photoLatLong: TextView? = null
    private var photoAccuracy: TextView? = null
    private var photoLocDatetime: TextView? = null
    private var photoCapturedDatetime: TextView? = null

    /**
     * Only bound when the attachment's local file is missing or zero bytes, so it stays null
     * otherwise and the later null-safe calls on it do nothing.
     */
    private var missingPhotoPlaceHolder: ImageView? = null

    /**
     * Reads straight from formField. Writes go through the base class first, so the label and
     * take-photo button are refreshed against the stored value.
     */
    override var value: String?
        get() = formField.value
        set(value) {
            super.updateFieldValue(value)

            updateLabelTextVisibility()
            updateTakePhotoButtonVisibility()
        }

    /**
     * Gives null when the field has no form or the form has no task.
     */
    val task: Task?
        get() {
            val form = formField.form
            return if (form != null && form.task != null) form.task else null
        }

    init {
        // required is set before init() runs, so the views are bound with the flag already in
        // place.
        this.required = required
        init()
        // The baseline comes from the locally captured mobileValue when there is one, otherwise
        // from the server value.
        originalFieldValue = if (field.mobileValue != null) field.mobileValue else field.value
    }

    private fun init() {
        requiredText = layout.findViewById(R.id.field_required_value)
        labelText = layout.findViewById(R.id.field_label)
        deletePhotoButton = layout.findViewById(R.id.photo_delete)
        // One listener instance handles both dialog buttons for this field.
        deletePhotoButton?.setOnClickListener(DeletePhotoButtonListener(context))
        takePhotoButton = layout.findViewById(R.id.btn_form_take_photo)
        photoCapturedDatetime = layout.findViewById(R.id.photo_captured_datetime)
        photoLatLong = layout.findViewById(R.id.photo_lat_long)
        photoAccuracy = layout.findViewById(R.id.photo_accuracy)
        photoLocDatetime = layout.findViewById(R.id.photo_loc_datetime)
        // The field label doubles as the button's hint, so the prompt shows while no photo exists.
        takePhotoButton?.hint = labelTextContent

        imageViewFormPhoto = layout.findViewById(R.id.formPhoto_image)

        // Focusable in touch mode, so the first tap gives focus rather than a click. The focus
        // listeners in bindListeners turn that focus into a click.
        takePhotoButton?.isFocusableInTouchMode = true
        deletePhotoButton?.isFocusableInTouchMode = true

        val taa = (formField as FormField).attachment
        // Archived attachments get only the archive marker. The image, delete and take-photo
        // controls are hidden.
        if (taa != null && taa.isArchive) {
            layout.findViewById<View>(R.id.field_archive_value).visibility = View.VISIBLE
            imageViewFormPhoto?.visibility = View.GONE
            deletePhotoButton?.visibility = View.GONE
            takePhotoButton?.visibility = View.GONE
        } else {
            if (taa != null && taa.mobileFileName != null) {
                val uri = Uri.parse(taa.mobileFileName)
                // A local file that is absent or zero bytes is replaced by the placeholder. Delete
                // stays available so the user can clear the broken entry.
                if (isFileEmpty(uri)) {
                    missingPhotoPlaceHolder = layout.findViewById(R.id.img_missing_photo)

                    missingPhotoPlaceHolder?.visibility = View.VISIBLE
                    imageViewFormPhoto?.visibility = View.GONE
                    takePhotoButton?.visibility = View.GONE
                    deletePhotoButton?.visibility = View.VISIBLE
                } else {
                    setAddressListener(taa)
                }
            } else {
                setAddressListener(taa)
            }
        }

        imagePreviewLayout = layout.findViewById(R.id.photo_preview_layout)
        val attachment = (formField as FormField).attachment
        val id = attachment?.id
        // Thumbnail size from dimension resources, in pixels. Both Glide loads and the layout
        // params below truncate it to Int, so 96.7 becomes 96.
        val width: Float = context.resources.getDimension(R.dimen.media_adapter_thumbnail_width)
        val height = context.resources.getDimension(R.dimen.media_adapter_thumbnail_height)

        // if there is a mobile value display photo here
        val mobileValue = formField.mobileValue
        // A non-blank mobileValue is a local URI to a photo taken on the device, and it wins over
        // the server copy.
        if (mobileValue != null && !mobileValue.isBlank()) {
            imagePreviewLayout?.visibility = View.VISIBLE

            imageViewFormPhoto?.let {
                // Glide decodes at the thumbnail size with centre crop and full ARGB_8888 colour.
                // disallowHardwareConfig keeps Glide from producing hardware bitmaps.
                Glide.with(context).load(Uri.parse(formField.mobileValue))
                        .override(width.toInt(), height.toInt()).centerCrop()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .disallowHardwareConfig()
                        .into(it)
                val photoParams: ViewGroup.LayoutParams? = it.layoutParams
                photoParams?.width = width.toInt()
                photoParams?.height = height.toInt()
                it.layoutParams = photoParams
                // The placeholder takes the same size as the photo so the row keeps its height
                // whichever view is showing.
                missingPhotoPlaceHolder?.layoutParams = photoParams
            }

            if (null != taa) {
                // The status container and location icon appear only when the attachment has
                // usable location data.
                val showLocationDetails = TaskAttachmentUtil.isAttachmentLocationAvailable(taa)
                val photoDetails = layout.findViewById<LinearLayout>(R.id.status_container)
                photoDetails?.visibility = if (showLocationDetails) View.VISIBLE else View.GONE

                val locationAvailable = layout.findViewById<ImageView>(R.id.location_status)
                locationAvailable?.visibility = if (showLocationDetails) View.VISIBLE else View.GONE
            }
            // if form field is loaded from DB view the Attachment objects ID from the server to load image using http get
        } else if (formField.mobileValue.isNullOrBlank() && attachment != null && id != null) {
            // Reached when there is no local photo but the attachment has a server id. The
            // thumbnail is fetched over HTTP from the session base URL. The `!!` throws if no base
            // URL is stored.
            imagePreviewLayout?.visibility = View.VISIBLE
            imageViewFormPhoto?.let {
                val formattedUrl = NetworkUtil.formatUrl(sessionPreferences.baseUrl!!, API_ATTACHMENT, id)

                Glide.with(context).load(formattedUrl)
                        .override(width.toInt(), height.toInt())
                        .centerCrop()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .disallowHardwareConfig()
                        .into(it)
                val photoParams: ViewGroup.LayoutParams? = it.layoutParams
                photoParams?.width = width.toInt()
                photoParams?.height = height.toInt()
                it.layoutParams = photoParams
            }
            // hide the photo preview layout
        } else {
            // No local value and no server attachment, so there is nothing to preview.
            imagePreviewLayout?.visibility = View.GONE
        }

        updateLabelTextVisibility()
        updateTakePhotoButtonVisibility()
        updateAdditionalPhotoDetails()

        // An existing validation error on the field is shown as soon as the widget is built.
        requiredText?.visibility = if (formField.hasError()) View.VISIBLE else View.GONE
        requiredText?.text = formField.error
    }

    /**
     * True when the file at the URI's path does not exist or has length 0.
     */
    private fun isFileEmpty(uri: Uri): Boolean {
        val f = File(uri.path)
        return !f.exists() || f.length() == 0L
    }

    private fun setAddressListener(taa: TaskAttachment?) {
        if (taa != null && taa.capturedLocation != null) {
            val capturedAddress = taa.capturedLocation
            val addresses = ArrayList<Address>()
            addresses.add(capturedAddress!!)
        }
    }

    internal fun updateLabelTextVisibility() {
        // Either value counts as a photo. For example, mobileValue null and value "x" shows the
        // label.
        val hasPhoto = !TextUtils.isEmpty(formField.mobileValue) || !TextUtils.isEmpty(formField.value)

        labelText?.visibility = if (hasPhoto) View.VISIBLE else View.GONE
    }

    private fun updateAdditionalPhotoDetails() {
        // Capture details are only filled in when the field has an attachment. Location parts
        // depend on capturedLocation being set.
        val taa = (formField as FormField).attachment

        taa?.let {
            val capturedAddress = taa.capturedLocation
            showAdditionalPhotoDetails(capturedAddress != null, taa, capturedAddress)
        }
    }

    /**
     * Visibility for the take photo button
     */
    internal fun updateTakePhotoButtonVisibility() {
        // Mirrors updateLabelTextVisibility: the button hides exactly when the label shows.
        val hasPhoto = !TextUtils.isEmpty(formField.mobileValue) || !TextUtils.isEmpty(formField.value)

        takePhotoButton?.visibility = if (hasPhoto) View.GONE else View.VISIBLE
    }

    override fun initRequiredField() {
        // An existing field error takes precedence, so its text is not overwritten by the generic
        // required message.
        if (formField.hasError()) {
            return
        }

        // Only value is tested here. A required field with an empty value shows the standard
        // required string.
        if (required && TextUtils.isEmpty(formField.value)) {
            requiredText?.visibility = View.VISIBLE
            requiredText?.text = context.getString(R.string.error_field_required)
        } else {
            requiredText?.visibility = View.GONE
        }

        updateLabelTextVisibility()
        updateTakePhotoButtonVisibility()
    }

    override fun bindListeners() {
        // Adding listener on takePhotoButton that will receive the focus..
        takePhotoButton?.onFocusChangeListener = object : View.OnFocusChangeListener {
            // Turns focus into a click, so a single tap on a touch-mode-focusable button triggers
            // its action.
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    takePhotoButton?.performClick()
                }
            }
        }

        // Adding listener on deletePhotoButton that will receive the focus..
        deletePhotoButton?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    deletePhotoButton?.performClick()
                }
            }
        }
    }

    override fun lockField(isLocked: Boolean) {
        // Locking disables both buttons but leaves their visibility to the shared hasPhoto rule.
        takePhotoButton?.isEnabled = !isLocked
        deletePhotoButton?.isEnabled = !isLocked
        updateLabelTextVisibility()
        updateTakePhotoButtonVisibility()
    }


    override fun setFormFieldEnabled(isEnabled: Boolean) {
        // The preview's children are switched first, then all children of the root layout.
        val imagePreviewLayout: ViewGroup = layout.findViewById(R.id.photo_preview_layout)
        enableLayoutChildFields(imagePreviewLayout, isEnabled)
        enableLayoutChildFields(layout as ViewGroup, isEnabled)
    }

    /**
     * update the captured date time below the Label of photo
     */
    fun showAdditionalPhotoDetails(isLocationAvailable: Boolean, taskAttachment: TaskAttachment?, address: Address?) {
        // update the dateTime of capturing a Photo
        photoCapturedDatetime?.text = DateTimeUtil.MOBILE_DATE_FORMAT.format(taskAttachment?.capturedDateTime)

        // With a location, accuracy and location time are shown and lat/long is formatted through
        // the resource pattern. Each optional part is filled only when its value is present.
        if (isLocationAvailable) {
            photoAccuracy?.visibility = View.VISIBLE
            photoLocDatetime?.visibility = View.VISIBLE

            photoLatLong?.text = MessageFormat.format(context.getString(R.string.lbl_photo_lat_long), address?.latitude, address?.longitude)

            if (address != null && address.accuracy != null) {
                // Accuracy is passed to MessageFormat as a Float, so the pattern controls its
                // decimal formatting.
                val accuracy = address.accuracy!!.toFloat()
                photoAccuracy?.text = MessageFormat.format(context.getString(R.string.lbl_photo_accuracy), accuracy)
            }

            if (address != null && address.timestamp != null) {
                val locationTimestamp = address.timestamp
                photoLocDatetime?.text = DateTimeUtil.MOBILE_DATE_FORMAT.format(locationTimestamp!!)
            }
        } else {
            // With no location, the lat/long text shows a "no location" string and the other two
            // rows are hidden. The lat/long row itself stays visible.
            photoLatLong?.text = context.getString(R.string.lbl_photo_no_location_found)

            photoAccuracy?.visibility = View.GONE
            photoLocDatetime?.visibility = View.GONE

        }
    }


    /**
     * Loads the given photo file into the preview
     */
    fun loadImage(file: File) {
        // Does nothing if the image view was not found. Otherwise it loads like init and also
        // makes the preview visible.
        imageViewFormPhoto?.let {
            val width: Float = context.resources.getDimension(R.dimen.media_adapter_thumbnail_width)
            val height = context.resources.getDimension(R.dimen.media_adapter_thumbnail_height)
            Glide.with(context).load(file)
                    .override(width.toInt(), height.toInt()).centerCrop()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .into(it)
            imagePreviewLayout?.visibility = View.VISIBLE
            val imageParams: ViewGroup.LayoutParams? = it.layoutParams
            imageParams?.width = width.toInt()
            imageParams?.height = height.toInt()
            it.layoutParams = imageParams
        }
    }

    /**
     * Inner class, so the dialog callback can change this widget's views and formField directly.
     */
    internal inner class DeletePhotoButtonListener(private val context: Context) : View.OnClickListener {

        private val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Base-class update first, then both stored values are cleared directly, so
                    // neither mobileValue nor value still counts as a photo.
                    super@FormPhoto.updateFieldValue(null)

                    // clear the Form Field mobileValue and value
                    formField.mobileValue = null
                    formField.value = null

                    imageViewFormPhoto?.setImageURI(null)
                    imagePreviewLayout?.visibility = View.GONE
                    // The preview is blanked and hidden before the required check, so the required
                    // message reflects the now-empty value.
                    toggleMissingFieldIndicatorDisplay(true)

                    initRequiredField()
                    updateLabelTextVisibility()
                    updateTakePhotoButtonVisibility()

                    // The attachment is captured before the field's reference is nulled, so the
                    // event below can still carry it.
                    val attachment = (formField as FormField).attachment
                    (formField as FormField).attachment = null
                    // mark the form field as dirty
                    formField.isDirty = true

                    // The event goes out only if an attachment existed. It carries the field's
                    // sequence number and the removed attachment.
                    attachment?.let { EventBusFactory.getInstance().getEventBus().post(object : DeleteTaskAttachmentEvent {
                        override val formFieldSequenceNo: Int
                            get() = (formField as FormField).sequence
                        override val taskAttachment: TaskAttachment
                            get() = attachment
                    }) }
                }

                // "No" just closes the dialog and leaves the photo and the field unchanged.
                DialogInterface.BUTTON_NEGATIVE ->
                    // No button clicked
                    dialog.dismiss()
            }
        }

        override fun onClick(v: View) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.title_delete))
            // Both buttons share dialogClickListener, which tells them apart by the `which` code.
            builder.setMessage(R.string.application_confirm_delete_photo)
                    .setNegativeButton(context.getString(R.string.dialog_no), dialogClickListener)
                    .setPositiveButton(context.getString(R.string.dialog_yes), dialogClickListener)
                    .show()
        }
    }

    companion object {

        /**
         * Path pattern passed to NetworkUtil.formatUrl together with the attachment id.
         */
        private const val API_ATTACHMENT = "/api/attachment/{0}"
    }

}

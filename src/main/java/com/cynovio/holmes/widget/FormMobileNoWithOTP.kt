/*
 * Implements a form field for a mobile number that only counts as accepted once a one-time code
 * sent to it has been confirmed. Typing runs format validation and decides whether the validate
 * label is enabled. The validate label asks the online use case for a code and shows the OTP
 * dialog. If that request fails, a list dialog built from settings offers an SMS request or a code
 * obtained on another device. A countdown timer drives the expiry label in the dialog, and a
 * successful check stores the number in originalValue and locks the input. bindListeners must run
 * before any dialog can appear, because it creates mobileNumberOtpDialog and attaches every
 * listener.
 */
package com.cynovio.holmes.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.commons.extensions.string.namedFormat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.MobileNumberInputFilter
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.StringUtils
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.domain.usecase.InvalidOtpServerResponseException
import com.cynovio.holmes.domain.usecase.RequestMobileNumberOtpOnlineUseCase
import com.cynovio.holmes.domain.usecase.RequestMobileNumberOtpViaSmsUseCase
import com.cynovio.holmes.domain.usecase.ValidateMobileNumberOtpUseCase
import com.cynovio.holmes.model.Metadata
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.validator.FieldFormatValidator
import com.cynovio.holmes.validator.ValidationError
import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Extends FormEditText with the widget_form_mobile_no layout, adding lock and unlock labels plus
 * the OTP dialogs to the plain text input.
 */
class FormMobileNoWithOTP(context: Context, formField: Field,
                          required: Boolean, headerId: Int) : FormEditText(context, formField,
        R.layout.widget_form_mobile_no, required, headerId) {
    companion object {
        internal val TAG = "FormMobileNoWithOTP"
        /**
         * Fallback length for the input filter in init, used when the field metadata or its
         * maxLength is null.
         */
        private const val DEFAULT_MAX_LENGTH = 8000
    }

    /**
     * The change and validate labels swap visibility in isEnableMobileNoField, so exactly one of
     * them is visible at a time.
     */
    private var changeMobileNoLbl: TextView? = layout.findViewById(R.id.lbl_change_mobile_number)
    private var validateMobileNoLbl: TextView? = layout.findViewById(R.id.lbl_validate_mobile_number)
    private var requestMobileNumberOtpOnlineUseCase: RequestMobileNumberOtpOnlineUseCase = InjectionCore.provideRequestMobileNumberOtpOnlineUseCase()
    internal var requestMobileNumberOtpViaSmsUseCase: RequestMobileNumberOtpViaSmsUseCase = InjectionCore.provideRequestMobileNumberOtpViaSmsUseCase()
    internal var settingsPreferences: SettingsDataSource = InjectionCore.provideSettingsDataSource()
    private var validateMobileNumberOtpUseCase: ValidateMobileNumberOtpUseCase = InjectionCore.provideValidateMobileNumberOtpUseCase()
    /**
     * Holds at most one running timer, because setLabelOtpTimer cancels the previous one before it
     * replaces it.
     */
    private var countDownTimer: CountDownTimer? = null
    internal var useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler()
    /**
     * Stays null until bindListeners creates it, so every use goes through safe calls.
     */
    internal var mobileNumberOtpDialog: AlertDialog? = null
    /**
     * Rebuilt on every failed online request when an SMS recipient is configured, so it always
     * refers to the latest fallback dialog.
     */
    internal var mobileNumberOtpOfflineDialog: AlertDialog? = null
    /**
     * Last accepted number, restored when focus is lost or the dialog's negative handler runs. It
     * is written by the value setter, by bindListeners when a value exists, and by a successful
     * OTP check.
     */
    private var originalValue: String? = null
    internal var mobileNumberOtpWidgetInputLayout = layout.findViewById<TextInputLayout>(R.id.field_edit_input_layout)
    private var labelText: TextView? = layout.findViewById(R.id.field_label)
    /**
     * Inflated once at construction and reused as the view of the single OTP dialog, so its child
     * views keep their text and error between showings until initMobileNumberOtpDialog clears
     * them.
     */
    private var layoutMobileNumberOtpDialog: View = View.inflate(context, R.layout.layout_mobile_no_otp_dialog, null)
    private var mobileNumberOtpTxt: EditText? = layoutMobileNumberOtpDialog.findViewById(R.id.txt_mobile_number_otp)
    private var otpTimerLbl: TextView? = layoutMobileNumberOtpDialog.findViewById(R.id.lbl_otp_timer)
    private var requestNewOtpBtn: TextView? = layoutMobileNumberOtpDialog.findViewById(R.id.btn_request_new_otp)
    internal var otpRequestMessageLbl: TextView? = layoutMobileNumberOtpDialog.findViewById(R.id.lbl_otp_request_message)
    private var mobileNumberOtpInputLayout = layoutMobileNumberOtpDialog.findViewById<TextInputLayout>(R.id.txt_mobile_number_otp_input_layout)

    /**
     * true unlocks the input and shows the validate label; false locks it and shows the change
     * label. INVISIBLE keeps the hidden label's space, so the row does not shift.
     */
    internal fun isEnableMobileNoField(isEnableMobileNoField: Boolean) {
        input?.isEnabled = isEnableMobileNoField

        if (isEnableMobileNoField) {
            validateMobileNoLbl?.visibility = View.VISIBLE
            changeMobileNoLbl?.visibility = View.INVISIBLE
        } else {
            validateMobileNoLbl?.visibility = View.INVISIBLE
            changeMobileNoLbl?.visibility = View.VISIBLE
        }
    }

    /**
     * Reads and writes are both trimmed. The setter also records originalValue, so any assignment,
     * including value = "" on cancel, becomes the value that later restores use.
     */
    override var value: String?
        get() {
        return StringUtils.trim(input?.text.toString())
    }

        set(value) {
        input?.setText(StringUtils.trim(value))
        originalValue = StringUtils.trim(value)
    }

    /**
     * Runs on every text change. It maps the validator result to a message and writes it to
     * formField.error. With Length, the metadata min and max lengths are passed to namedFormat
     * under the names min and max, and both are null when metadata is null.
     */
    private fun validate() {
        // Nothing is validated or shown until the base class provides a text input layout.
        val textInputLayout: TextInputLayout = textInputLayout ?: return
        val metadata: Metadata? = formField.metadata
        val validationError: ValidationError? = FieldFormatValidator.isValid(formField.type, value, required, metadata)
        var error: String? = null

        when (validationError) {
            ValidationError.Length -> {
                error = context.resources.getString(R.string.error_invalid_mobile_length).namedFormat("min" to metadata?.minLength, "max" to metadata?.maxLength)
            }
            ValidationError.Format -> {
                error = context.resources.getString(R.string.error_invalid_mobile_format)
            }
            null -> {}
        }

        // The error is always overwritten, so a valid value resets it to null before showError
        // runs.
        formField.error = error
        showError(textInputLayout)
    }

    /**
     * When a non-empty value already has an error shown, the base required-field handling is
     * skipped and the layout is left as it is.
     */
    override fun initTextInputLayoutRequired(value: String?, textInputLayout: TextInputLayout?) {
        val trimmedValue = StringUtils.trimToEmpty(value)

        if (!trimmedValue.isNullOrEmpty() && textInputLayout != null && textInputLayout.isErrorEnabled) {
            return
        }

        super.initTextInputLayoutRequired(trimmedValue, textInputLayout)
    }

    /**
     * Enables or disables every child of the mobile number row, not only the text input.
     */
    override fun setFormFieldEnabled(isEnabled: Boolean) {
        val mobileNumLayout = layout.findViewById<View>(R.id.field_mobile_no_layout) as ViewGroup
        enableLayoutChildFields(mobileNumLayout, isEnabled)
    }

    override fun initRequiredField() {
        initTextInputLayoutRequired(value, textInputLayout)
    }

    /**
     * Sets the starting state: an empty value starts unlocked, while a non-empty value starts
     * locked and becomes the accepted originalValue.
     */
    override fun bindListeners() {
        super.bindListeners()
        isEnableMobileNoField(value.isNullOrEmpty())
        // The validate label stays disabled until there is a number to send.
        validateMobileNoLbl?.isEnabled = !value.isNullOrEmpty()

        if (!value.isNullOrEmpty()) {
            originalValue = value
        }

        changeMobileNoLbl?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                isEnableMobileNoField(true)
            }
        })

        input?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                validate()
                // Enabled only for a non-empty value with no error showing; a null text input
                // layout leaves the label disabled.
                validateMobileNoLbl?.isEnabled = !value.isNullOrEmpty() && textInputLayout?.isErrorEnabled != null && !textInputLayout?.isErrorEnabled!!
            }
        })

        // When focus leaves a non-empty input, the text is reset to the last accepted number. That
        // setText in turn fires afterTextChanged and re-validates.
        input?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (!input?.text.isNullOrEmpty()) {
                    input?.setText(originalValue)
                }
            }
        }

        input?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // The Done key only shows the OTP dialog, without requesting a new code, and only
                // for a non-empty value with no error showing.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!value.isNullOrEmpty()) {
                        if (textInputLayout != null && !textInputLayout?.isErrorEnabled!!) {
                            mobileNumberOtpDialog?.show()
                        }
                    }
                }

                // Returning false lets the keyboard's default Done handling continue.
                return false
            }
        })

        // Create mobile number OTP dialog
        mobileNumberOtpDialog = createMobileNumberOtpDialog()

        // Resets the dialog and asks the server for a fresh code; the dialog appears only once
        // that request succeeds.
        validateMobileNoLbl?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                initMobileNumberOtpDialog()
            }
        })

        // Override show listener of the dialog
        mobileNumberOtpDialog?.setOnShowListener(object : DialogInterface.OnShowListener {
            // Runs on every showing. The dialog's buttons exist only after it is shown, so their
            // listeners are attached here. Replacing the positive button's listener keeps the
            // dialog open after a click, so a wrong code can be retried.
            override fun onShow(dialog: DialogInterface) {
                otpRequestMessageLbl?.text = (MessageFormat.format(context.resources.getString(R.string.dialog_message_otp), value))

                // Submit starts enabled only if the OTP field still holds text.
                mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !mobileNumberOtpTxt?.text.isNullOrEmpty()
                mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        validateOtp()
                    }
                })

                // Replacing the negative button's listener makes it call cancel(). That fires the
                // cancel listener below instead of the builder's negative handler.
                mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        mobileNumberOtpDialog?.cancel()
                    }
                })

                // The builder sets setCancelable(false), but touching outside the dialog still
                // cancels it once this runs.
                mobileNumberOtpDialog?.setCanceledOnTouchOutside(true)
                mobileNumberOtpDialog?.setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        // Cancelling unlocks the field and sets value to "", which also makes
                        // originalValue empty.
                        isEnableMobileNoField(true)
                        value = ""
                    }
                })
            }
        })

        // Keeps submit enabled only while the OTP field has text.
        mobileNumberOtpTxt?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !mobileNumberOtpTxt?.text.isNullOrEmpty()
            }
        })

        // Same reset and request path as the validate label.
        requestNewOtpBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                initMobileNumberOtpDialog()
            }
        })
        // Done in the OTP field submits only when a code has been typed.
        mobileNumberOtpTxt?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, i: Int, keyEvent: KeyEvent?): Boolean {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (!mobileNumberOtpTxt?.text.isNullOrEmpty()) {
                        validateOtp()
                    }
                }
                return false
            }
        })
    }

    /**
     * The positive button has a null listener here so that onShow can attach one. The negative
     * handler restores originalValue, locks the field and stops the timer.
     */
    private fun createMobileNumberOtpDialog(): AlertDialog {
        return AlertDialog.Builder(context)
                .setTitle(R.string.dialog_validate_otp)
                .setView(layoutMobileNumberOtpDialog)
                .setNegativeButton(R.string.dialog_button_cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        value = originalValue
                        isEnableMobileNoField(false)
                        countDownTimer?.cancel()
                    }
                })
                .setPositiveButton(R.string.dialog_button_submit, null)
                .setCancelable(false)
                .create()
    }

    /**
     * Starts a one-second countdown for the expiry label. For example, 300000 ms gives a first
     * tick near 299000, which the formatter shows as 00:04:59. Durations of 24 hours or more wrap,
     * because HH only covers 00 to 23.
     */
    internal fun setLabelOtpTimer(millisInFuture: Long) {
        val formatter = SimpleDateFormat("HH:mm:ss")
        // UTC makes the formatter show the remaining milliseconds as a duration, not shifted by
        // the local time zone.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        var tickCount = 0

        // Cancelling first stops an older timer from overwriting the label.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(millisInFuture, 1000) {
            // On expiry, submit and the OTP field stay disabled until initMobileNumberOtpDialog
            // enables them again.
            override fun onFinish() {
                otpTimerLbl?.text = context.resources.getString(R.string.dialog_otp_expired)
                mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
                mobileNumberOtpTxt?.text?.clear()
                mobileNumberOtpTxt?.isEnabled = false
            }

            override fun onTick(millisUntilFinished: Long) {
                tickCount++
                val date = Date(millisUntilFinished)
                val strDate = formatter.format(date)

                if (otpTimerLbl != null) {
                    otpTimerLbl?.text = MessageFormat.format(context.resources.getString(R.string.dialog_otp_timer), strDate)
                }
            }
        }

        countDownTimer?.start()
    }

    /**
     * Clears the previous attempt before requesting a new code. The positive button is null before
     * the first showing, so disabling it only affects a dialog that has already been shown.
     */
    private fun initMobileNumberOtpDialog() {
        mobileNumberOtpTxt?.text?.clear()
        mobileNumberOtpTxt?.isEnabled = true
        mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        countDownTimer?.cancel()
        mobileNumberOtpInputLayout?.isErrorEnabled = false
        requestNewOtp()
    }

    private fun requestNewOtp() {
        // A null value sets an error on the widget's own layout and sends no request.
        val mobileNumber = value ?: run {
            // Set error
            formField.error = "An error occurred while formatting the mobile number."

            // Display error message
            showError(mobileNumberOtpWidgetInputLayout)

            return@requestNewOtp
        }
        val model = MobileNumberOtpRequestModel(mobileNumber)
        val requestValues = UseCaseRequest(model)

        // Always tries the online request first; any failure goes to the fallback in onFailure.
        useCaseHandler.execute(requestMobileNumberOtpOnlineUseCase, requestValues, object : UseCaseCallback<UseCaseResponse<MobileNumberOtpResponseModel>> {
            override fun onSuccess(response: UseCaseResponse<MobileNumberOtpResponseModel>?) {
                response ?: return
                Logger.i(TAG, "Successfully requested online TOTP for $mobileNumber.")
                mobileNumberOtpDialog?.show()

                // expiresIn is converted from seconds to milliseconds, so 120 becomes 120000 ms
                // for the timer.
                val expiresIn = response.responseValue.expiresIn.toLong() * 1000
                setLabelOtpTimer(expiresIn)
            }

            override fun onFailure(error: Exception) {
                // Without a configured recipient, no SMS fallback is offered and only an
                // explanatory message is shown.
                if (settingsPreferences.otpRequestRecipient.isNullOrEmpty()) {
                    Logger.e(TAG, "Cannot request TOTP through SMS, receiver not set.")
                    AlertManager.showMessageDialog(context, context.getString(R.string.dialog_offline_otp_not_available),
                            context.getString(R.string.dialog_offline_otp_not_available_reason))
                } else {
                    val dialogBuilder = AlertDialog.Builder(context)
                    dialogBuilder.setTitle(R.string.dialog_otp_title)
                    val listArray: Array<String>
                    val cancelOption: Int
                    val otherDeviceOption: Int

                    // Create list items
                    if (settingsPreferences.otpHasSmsFeature) {
                        // With the SMS feature the options are this device (0), another device (1)
                        // and cancel (2). Without it they are requested (0) and cancel (1), so
                        // position 0 takes the other-device path.
                        listArray = arrayOf(context.getString(R.string.dialog_otp_request_using_this_device),
                                context.getString(R.string.dialog_otp_requested_on_another_device), context.getString(R.string.dialog_button_cancel))
                        cancelOption = 2
                        otherDeviceOption = 1
                    } else {
                        listArray = arrayOf(context.getString(R.string.dialog_otp_requested),
                                context.getString(R.string.dialog_button_cancel))
                        cancelOption = 1
                        otherDeviceOption = 0
                    }

                    // Build the message
                    if (settingsPreferences.otpHasSmsFeature) {
                        // Both messages are filled with the mobile number first and the recipient
                        // second.
                        val message = String.format(context.getString(R.string.dialog_otp_message_has_sms_feature), mobileNumber, settingsPreferences.otpRequestRecipient)
                        dialogBuilder.setMessage(message)
                    } else {
                        val message = String.format(context.getString(R.string.dialog_otp_message_has_no_sms_feature), mobileNumber, settingsPreferences.otpRequestRecipient)
                        dialogBuilder.setMessage(message)
                    }

                    // Create a custom view
                    val customView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_mobile_num_manual_otp_list_view_dialog, null)
                    val item = customView.findViewById<ListView>(R.id.list_view)
                    val numberTxt = customView.findViewById<ListView>(R.id.list_view)
                    // Fill list view with static items
                    val adapter = ArrayAdapter(context, R.layout.layout_mobile_otp_manual_list_item_dialog, R.id.button, listArray)
                    numberTxt.adapter = adapter
                    // Hide divider
                    item.setDivider(null)
                    dialogBuilder.setView(customView)
                    // The dialog is created before the item listener is set, so the listener can
                    // cancel or dismiss it.
                    mobileNumberOtpOfflineDialog = dialogBuilder.create()
                    item.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>, view: View,
                                                 position: Int, id: Long) {
                            // The chosen option is decided by comparing the row position with the
                            // indexes set above.
                            if (position == cancelOption) {
                                // cancel clicked
                                Logger.i(TAG, "User choose cancel TOTP request through SMS.")
                                mobileNumberOtpOfflineDialog?.cancel()
                            } else if (position == otherDeviceOption) {
                                // OTP requested on another device, set label timer
                                Logger.i(TAG, "User opt to request TOTP through SMS on another device.")
                                // When the code comes from another device, no server expiry is
                                // available, so the settings time step drives the timer.
                                setLabelOtpTimer(settingsPreferences.otpTimeStepInMillis)
                                mobileNumberOtpDialog?.show()
                                mobileNumberOtpOfflineDialog?.dismiss()
                            } else {
                                Logger.i(TAG, "User opt to request TOTP through SMS using this device.")

                                // Request for OTP using SMS
                                useCaseHandler.execute(requestMobileNumberOtpViaSmsUseCase, UseCaseRequest(model), object : UseCaseCallback<UseCaseResponse<MobileNumberOtpResponseModel>> {
                                    // The OTP dialog is shown and the list closed even when the
                                    // response is null; the timer only starts when a response is
                                    // present.
                                    override fun onSuccess(response: UseCaseResponse<MobileNumberOtpResponseModel>?) {
                                        mobileNumberOtpDialog?.show()
                                        mobileNumberOtpOfflineDialog?.dismiss()

                                        response ?: return
                                        val expiresIn = response.responseValue.expiresIn.toLong() * 1000
                                        setLabelOtpTimer(expiresIn)
                                    }

                                    // SMS failures are shown on the widget's layout, not in the
                                    // dialog. An invalid server response gets its own message;
                                    // otherwise the exception message is used, or a fallback text
                                    // when that message is empty.
                                    override fun onFailure(error: Exception) {
                                        if (error is InvalidOtpServerResponseException) {
                                            formField.error = context.resources.getString(R.string.mobile_number_otp_dialog_invalid_server_response)
                                        } else {
                                            formField.error = if (!error.message.isNullOrEmpty()) error.message else context.resources.getString(R.string.mobile_number_otp_dialog_error_enable_otp_in_web)
                                        }

                                        // Display error message
                                        showError(mobileNumberOtpWidgetInputLayout)
                                    }
                                })
                            }
                        }
                    })

                    // Cancelling the list, by touch or by its cancel option, sets value to "",
                    // clearing originalValue too.
                    mobileNumberOtpOfflineDialog?.setCanceledOnTouchOutside(true)
                    mobileNumberOtpOfflineDialog?.setOnCancelListener(
                            object : DialogInterface.OnCancelListener {
                                override fun onCancel(dialog: DialogInterface?) {
                                    value = ""
                                }
                            })

                    // The fallback list only appears if the widget is currently shown on screen.
                    if (mobileNumberOtpWidgetInputLayout?.isShown == true) {
                        mobileNumberOtpOfflineDialog?.show()
                    }
                }

            }

        })
    }

    /**
     * Does nothing for a null value; otherwise it sends the number together with the typed code.
     */
    internal fun validateOtp() {
        val mobileNumer: String = value ?: return
        val mobileNumberOtp = mobileNumberOtpTxt?.text.toString()
        val model = MobileNumberOtpRequestModel(mobileNumer, mobileNumberOtp)
        val requestValues = UseCaseRequest(model)

        useCaseHandler.execute(validateMobileNumberOtpUseCase, requestValues, object : UseCaseCallback<UseCaseResponse<Void>> {
            // Success makes the number the accepted value, locks the field, closes both dialogs
            // and stops the timer.
            override fun onSuccess(response: UseCaseResponse<Void>?) {
                originalValue = value
                isEnableMobileNoField(false)
                mobileNumberOtpOfflineDialog?.dismiss()
                mobileNumberOtpDialog?.dismiss()
                countDownTimer?.cancel()
            }

            // Any failure is reported as an incorrect code inside the dialog, which stays open.
            // initMobileNumberOtpDialog clears this error on the next request.
            override fun onFailure(error: Exception) {
                mobileNumberOtpInputLayout?.error = context.resources.getString(R.string.dialog_otp_incorrect_otp)
                mobileNumberOtpInputLayout?.isErrorEnabled = true
            }

        })
    }

    private fun updateLabelTextVisibility() {
        // The label is hidden only when both mobileValue and value are empty.
        val visibility = if (formField.mobileValue.isNullOrEmpty() && formField.value.isNullOrEmpty()) View.GONE else View.VISIBLE

        labelText?.visibility = visibility
    }

    /**
     * Runs after the property initializers above, so input, labels and metadata are ready.
     */
    init {
        // Set keyboard
        input?.inputType = InputType.TYPE_CLASS_PHONE or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS

        updateLabelTextVisibility()

        // Set maxLength filter
        val metadata = formField.metadata
        // The metadata maxLength is used when present; otherwise DEFAULT_MAX_LENGTH applies.
        val maxLengthFilter = MobileNumberInputFilter(metadata?.maxLength ?: DEFAULT_MAX_LENGTH)
        // Replaces any existing filters, leaving this one as the only input filter.
        input?.filters = arrayOf(maxLengthFilter)
    }
}

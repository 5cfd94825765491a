/*
 * Runs a password change screen. On create it requests the password policy through the use case
 * handler; its result arrives in onSuccess or onFailure, which store the policy and build a
 * PasswordValidator. Every edit to either password field then rebuilds the lists of met and unmet
 * rules and enables the change button only when no rule is unmet. Submitting checks that the
 * fields match, swaps the form for a status view and runs the change use case. Success posts a
 * config download event; failure shows a toast and posts a failure event that brings the form
 * back. Back and Cancel post a user-initiated logout.
 */
package com.cynovio.mpower.presentation.changepassword

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.cynovio.holmes.broadcast.event.ShowProgressEvent
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.auth.ChangePasswordUseCase
import com.cynovio.holmes.domain.usecase.auth.GetPasswordPolicyUseCase
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.config.event.ConfigBundleDownloadEvent
import com.cynovio.holmes.util.APIExceptionHandlerUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.util.TypeFaces
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.AuthenticateActivity
import com.cynovio.mpower.presentation.changepassword.event.ChangePasswordFailedEvent
import com.google.common.eventbus.Subscribe

import java.text.MessageFormat

/**
 * Acts as its own callback for the password policy request, so onSuccess and onFailure below
 * handle only that request; the change request uses a separate anonymous callback.
 */
class ChangePasswordActivity : AuthenticateActivity(), UseCaseCallback<UseCaseResponse<AuthSetup>> {

    private var changePasswordStatusView: View? = null
    private var changePasswordStatusMessageView: TextView? = null
    private var changePasswordView: View? = null
    private var skipButton: Button? = null
    private var cancelButton: Button? = null
    private var newPassword: EditText? = null
    private var confirmPassword: EditText? = null
    /**
     * Collects unmet rule lines; generatePasswordPolicyHint replaces it with a new builder on
     * every run, so lines never build up across edits.
     */
    private var failPolicyMessage: StringBuilder? = null
    /**
     * Collects met rule lines and the informational retention line; replaced on every run like
     * failPolicyMessage.
     */
    private var successPolicyMessage: StringBuilder? = null
    lateinit var getPasswordPolicyUseCase: GetPasswordPolicyUseCase
    lateinit var changePasswordUseCase: ChangePasswordUseCase
    private var changePasswordButton: Button? = null
    private var passwordPolicyFailed: TextView? = null
    private var passwordPolicySuccess: TextView? = null
    /**
     * Stays null until a policy arrives in onSuccess; the hint and submit paths dereference it
     * with !!.
     */
    private var passwordValidatorUtil: PasswordValidator? = null
    /**
     * Null until onSuccess; it also becomes null again when a later response carries no value.
     */
    private var passwordPolicy: AuthSetup? = null
    lateinit var useCaseHandler: UseCaseHandler
    /**
     * Passed unchanged into every change request built in handleChangePassword.
     */
    private lateinit var userId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        val actionBar = supportActionBar
        if (actionBar != null) {
            supportActionBar!!.title = title
        }
        getPasswordPolicyUseCase = InjectionCore.provideGetPasswordPolicyUseCase()
        changePasswordUseCase = InjectionCore.provideChangePasswordUseCase()

        useCaseHandler = InjectionCore.provideUseCaseHandler()
        // Starts the policy request before the views below are looked up; its result is handled by
        // this activity's onSuccess or onFailure.
        useCaseHandler.execute(getPasswordPolicyUseCase, this)
        context = this
        changePasswordStatusView = findViewById(R.id.change_password_status)
        changePasswordView = findViewById(R.id.change_password_view_container)
        changePasswordStatusMessageView = findViewById(R.id.change_password_status_message)
        skipButton = changePasswordView!!.findViewById(R.id.skip_button)
        cancelButton = changePasswordView!!.findViewById(R.id.cancel_button)
        changePasswordButton = changePasswordView!!.findViewById(R.id.change_button)
        newPassword = changePasswordView!!.findViewById(R.id.new_password)
        confirmPassword = changePasswordView!!.findViewById(R.id.confirm_password)
        passwordPolicySuccess = changePasswordView!!.findViewById(R.id.password_policy_success)
        passwordPolicyFailed = changePasswordView!!.findViewById(R.id.password_policy_failed)
        passwordPolicySuccess!!.typeface = TypeFaces.getFontAwesome(context)
        passwordPolicyFailed!!.typeface = TypeFaces.getFontAwesome(context)
        // Read from the intent extra whose key is defined in the companion object.
        userId = intent.getStringExtra(EXTRA_USER_ID)
        val showSkipButton = intent.getBooleanExtra(EXTRA_SHOW_SKIP, false)
        // The skip button defaults to hidden; it shows only when the caller passes EXTRA_SHOW_SKIP
        // as true.
        skipButton!!.visibility = if (!showSkipButton) View.GONE else View.VISIBLE
        successPolicyMessage = StringBuilder()
        failPolicyMessage = StringBuilder()
        initButtonActionListeners()
    }

    /**
     * Back does not just finish the screen; it posts the same user-initiated logout as the Cancel
     * button.
     */
    override fun onBackPressed() {
        EventBusFactory.getInstance().getEventBus().post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
    }

    private fun initButtonActionListeners() {
        if (skipButton != null) {
            skipButton!!.setOnClickListener {
                // Skip leaves the password unchanged and calls onDownloadConfigurations with no
                // event.
                onDownloadConfigurations(null)
            }
        }
        if (cancelButton != null) {
            cancelButton!!.setOnClickListener {
                EventBusFactory.getInstance().getEventBus().post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
            }
        }
        if (newPassword != null) {
            newPassword!!.addTextChangedListener(object : TextWatcher {
                @Override
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                @Override
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                @Override
                override fun afterTextChanged(s: Editable) {
                    // Every edit to the new password rebuilds all rule hints and the button state.
                    generatePasswordPolicyHint(s.toString())
                }
            })
        }
        if (confirmPassword != null) {
            confirmPassword!!.addTextChangedListener(object : TextWatcher {
                @Override
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                @Override
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                @Override
                override fun afterTextChanged(s: Editable) {
                    // The confirm field's own text is not passed in; the new password is
                    // re-checked because the match rule compares both fields.
                    generatePasswordPolicyHint(newPassword?.getText().toString())
                }
            })
        }
        if (changePasswordButton != null) {
            changePasswordButton!!.setOnClickListener(ChangePasswordOnClickListener())
        }
    }

    /**
     * Fills the {0} placeholder with a check or cross icon and files the line under met or unmet.
     * Unlike the overload below, it has no threshold, so the line is always added.
     */
    private fun appendPolicyMessage(isSatisfied: Boolean, message: String) {
    var message = message
        message = MessageFormat.format(message,
                if (isSatisfied)
                    context.getResources().getString(R.string.icon_check)
                else
                    context.getResources().getString(R.string.icon_cross))
        if (isSatisfied)
            successPolicyMessage?.append(message)
        else
            failPolicyMessage?.append(message)
    }

    /**
     * Adds a line only when the policy threshold is positive, so a rule set to 0 appears in
     * neither list. {0} gets the icon and {1} the threshold. For example, minimum length 8 with
     * "abc" adds a cross line showing 8 to the unmet list. MessageFormat formats the number for
     * the locale, so 1000 may show as "1,000".
     */
    private fun appendPolicyMessage(isSatisfied: Boolean, policy: Int, message: String) {
    var message = message
        if (policy > 0) {
            message = MessageFormat.format(message, if (isSatisfied)
                context.getResources().getString(R.string.icon_check)
            else
                context.getResources().getString(R.string.icon_cross), policy)
            if (isSatisfied)
                successPolicyMessage!!.append(message)
            else
                failPolicyMessage!!.append(message)
        }
    }

    /**
     * The rule checks come from passwordValidatorUtil. This method only reads the policy
     * thresholds to decide which lines to show and what numbers to insert.
     */
    private fun generatePasswordPolicyHint(password: String) {
        var satisfied: Boolean
        var message: String
        successPolicyMessage = StringBuilder()
        failPolicyMessage = StringBuilder()
        if (passwordPolicy != null) {
            val passwordMinLength = passwordPolicy!!.passwordMinimumLength
            val passwordMaxLength = passwordPolicy!!.passwordMaximumLength
            val passwordMinUpperCase = passwordPolicy!!.passwordMinimumUpperCase
            val passwordMinLowerCase = passwordPolicy!!.passwordMinimumLowerCase
            val passwordMinNumericCharacters = passwordPolicy!!.passwordMinimumNumericCharacters
            val passwordMinSpecialCharacter = passwordPolicy!!.passwordMinimumSpecialCharacters
            val purgePasswordRetentionInDays = passwordPolicy!!.purgePasswordRetentionInDays
            // The retention rule is informational. It is shown only when the day count is positive
            // and always counts as met, so it never disables the button.
            var showPurgePasswordPolicy: Boolean = purgePasswordRetentionInDays.toInt() > 0

            satisfied = passwordValidatorUtil!!.isMinimumCharSatisfied(password)
            message = context.getResources().getString(R.string.policy_min_char)
            appendPolicyMessage(satisfied, passwordMinLength, message)

            satisfied = passwordValidatorUtil!!.isMaximumCharSatisfied(password)
            message = context.getResources().getString(R.string.policy_max)
            appendPolicyMessage(satisfied, passwordMaxLength, message)

            satisfied = passwordValidatorUtil!!.isMinimumUpperCaseSatisfied(password)
            message = context.getResources().getString(R.string.policy_upper_char)
            appendPolicyMessage(satisfied, passwordMinUpperCase, message)

            satisfied = passwordValidatorUtil!!.isMinimumLowerCaseSatisfied(password)
            message = context.getResources().getString(R.string.policy_lower_char)
            appendPolicyMessage(satisfied, passwordMinLowerCase, message)

            satisfied = passwordValidatorUtil!!.isMinimumNumericSatisfied(password)
            message = context.getResources().getString(R.string.policy_num_char)
            appendPolicyMessage(satisfied, passwordMinNumericCharacters, message)

            satisfied = passwordValidatorUtil!!.isMinimumSpecialCharSatisfied(password)
            message = context.getResources().getString(R.string.policy_special_char)
            appendPolicyMessage(satisfied, passwordMinSpecialCharacter, message)

            // Reads both fields directly rather than the password parameter, so the result is the
            // same whichever field triggered the update.
            satisfied = passwordValidatorUtil!!.isNewPasswordAndConfirmPasswordMatch(newPassword?.getText().toString(), confirmPassword?.getText().toString())
            message = context.getResources().getString(R.string.error_password_match)
            // Uses the overload without a threshold, so the match line is always shown, as either
            // met or unmet.
            appendPolicyMessage(satisfied, message)

            if (showPurgePasswordPolicy) {
                message = MessageFormat.format(
                        context.getResources().getString(R.string.policy_retention),
                        purgePasswordRetentionInDays)
                appendPolicyMessage(true, message)
            }
            passwordPolicySuccess!!.setText(successPolicyMessage.toString())
            passwordPolicyFailed!!.setText(failPolicyMessage.toString())
            // Any unmet rule disables and dims the button. The button is enabled at full opacity
            // only when the unmet list is empty.
            if (!TextUtils.isEmpty(failPolicyMessage)) {
                changePasswordButton!!.isEnabled = false
                changePasswordButton!!.alpha = 0.5f
            } else {
                changePasswordButton!!.isEnabled = true
                changePasswordButton!!.alpha = 1f
            }
        } else {
            // Without a policy the button is made non-clickable rather than disabled; onSuccess
            // restores clickability when a policy arrives.
            changePasswordButton!!.alpha = 0.5f
            changePasswordButton!!.isClickable = false
        }
    }

    /**
     * Swaps between the status view and the form at once, with no animation; it is used when
     * submitting and when a failure event arrives.
     */
    private fun toggleChangePasswordStatusView(inProgress: Boolean) {
        if (inProgress) {
            changePasswordStatusView!!.setVisibility(View.VISIBLE)
            changePasswordView!!.setVisibility(View.GONE)
        } else {
            changePasswordStatusView!!.setVisibility(View.GONE)
            changePasswordView!!.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Reruns the same policy request as onCreate; results come back through this activity's
     * onSuccess or onFailure.
     */
    private fun downloadPasswordPolicy() {
        useCaseHandler.execute(getPasswordPolicyUseCase, this)
    }

    /**
     * Sets visibility immediately, then fades alpha over the system's short animation time; each
     * end listener sets the same visibility again once its fade finishes.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime)
        changePasswordStatusView!!.visibility = if (show) View.VISIBLE else View.GONE
        changePasswordStatusView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            @Override
            override fun onAnimationEnd(animation: Animator) {
                changePasswordStatusView!!.visibility = if (show) View.VISIBLE else View.GONE
            }
        })

        changePasswordView!!.visibility = if (show) View.GONE else View.VISIBLE
        changePasswordView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
            @Override
            override fun onAnimationEnd(animation: Animator) {
                changePasswordView!!.visibility = if (show) View.GONE else View.VISIBLE
            }
        })

    }

    /**
     * Receives the event posted at the end of the change request's failure callback and brings the
     * form back.
     */
    @Subscribe
    fun onChangePasswordFailed(event: ChangePasswordFailedEvent) {
        toggleChangePasswordStatusView(false)
    }

    /**
     * Shows or hides the status view with the animated transition, as the event requests.
     */
    @Subscribe
    fun onShowProgressEvent(event: ShowProgressEvent) {
        showProgress(event.showProgressBar())
    }

    @Override
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no options menu is shown for this screen.
        return false
    }

    /**
     * The null-safe read treats a null response the same as a response with no value. The hint is
     * regenerated immediately so text typed before the policy arrived is judged at once.
     */
    @Override
    override fun onSuccess(response: UseCaseResponse<AuthSetup>?) {
        // Clickability is restored only when the response carries a policy. The validator and
        // hints are only built when a policy is present.
        passwordPolicy = response?.responseValue
        if (passwordPolicy != null) {
            changePasswordButton!!.isClickable = true
            changePasswordButton!!.alpha = 1f
            passwordValidatorUtil = PasswordValidator(this, passwordPolicy!!)
            generatePasswordPolicyHint(newPassword!!.text.toString())
        } else {
            changePasswordButton!!.alpha = 0.5f
            changePasswordButton!!.isClickable = false
        }
    }

    @Override
    override fun onFailure(error: Exception) {
        changePasswordButton!!.alpha = 0.5f
        changePasswordButton!!.isClickable = false
        Snackbar.make(findViewById<View>(android.R.id.content), R.string.error_unable_to_connect_to_server, Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_label, {
            downloadPasswordPolicy()
        }).show()
    }

    /**
     * Handles the change button. The button is reachable only after a policy has loaded, so
     * passwordValidatorUtil has been set by then.
     */
    inner class ChangePasswordOnClickListener : View.OnClickListener {

        @Override
        override fun onClick(v: View) {
            val newPasswordString = newPassword!!.text.toString()
            val confirmPasswordString = confirmPassword!!.text.toString()
            // An empty new password only marks the field with an error; nothing is sent.
            if (TextUtils.isEmpty(newPassword!!.text)) {
                newPassword!!.error = getString(R.string.error_field_required)
            } else {
                handleChangePassword(newPasswordString, confirmPasswordString)
            }
        }

        private fun handleChangePassword(newPasswordString: String, confirmPasswordString: String) {

            // Checks the match again at submit time. On mismatch both fields are cleared and no
            // request is sent.
            if (passwordValidatorUtil!!.matchPasswords(newPasswordString, confirmPasswordString)) {
                toggleChangePasswordStatusView(true)
                // The current password sent with the request comes from
                // sessionPreferences.lastPassword, not from a field on this screen.
                val request = ChangePasswordUseCase.Request(sessionPreferences!!.lastPassword!!, newPasswordString, userId)
                val requestValue = UseCaseRequest(request)
                useCaseHandler.execute(changePasswordUseCase, requestValue, object : UseCaseCallback<UseCaseResponse<Void>> {

                    @Override
                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        // On success the form stays replaced by the status view; the config
                        // download event carries the flow onward.
                        EventBusFactory.getInstance().getEventBus().post(object : ConfigBundleDownloadEvent {})
                    }

                    @Override
                    override fun onFailure(error: Exception) {
                        // Failures are sorted in order: an HTTP cause first, then no network, then
                        // a NetworkException with a code, then anything else. Only the first
                        // matching branch runs. An HTTP message containing "complexity" shows an
                        // outdated-settings toast and logs out as an invalid configuration; any
                        // other HTTP message is shown as it is.
                        if (error.cause is HttpResponseException) {
                            val message = (error.cause as HttpResponseException).message!!
                            if (message.contains("complexity")) {
                                ToastManager.showToast(context, R.string.error_outdated_settings)
                                EventBusFactory.getInstance().getEventBus().post(LogoutEvent(LogoutEvent.Trigger.INVALID_CONFIGURATION))
                            } else {
                                ToastManager.showToast(context, message)
                            }

                        } else if (APIExceptionHandlerUtil.isNetworkNotAvailable) {
                            // Reached only when the cause is not an HTTP response error and the
                            // network is reported as unavailable.
                            ToastManager.showToast(context, R.string.error_failed_to_contact_server)
                        } else if (error is NetworkException && error.errorCode != null) {
                            // Logs the code and shows it in a toast; only a NetworkException with
                            // a non-null code reaches this branch.
                            Logger.w(TAG, "Error changing password: " + error.errorCode)
                            ToastManager.showToast(context, error.errorCode!!)
                        } else {
                            Logger.w(TAG, "Error changing password $error")
                            ToastManager.showToast(context, R.string.error_unknown)
                        }
                        // Every failure branch, including the complexity logout, ends by posting
                        // this event, which onChangePasswordFailed uses to show the form again.
                        EventBusFactory.getInstance().getEventBus().post(object : ChangePasswordFailedEvent {})
                    }
                })
            } else {
                ToastManager.showToast(this@ChangePasswordActivity, R.string.error_password_match)
                newPassword!!.setText("")
                confirmPassword!!.setText("")
            }

        }
    }

    companion object {
        /**
         * Tag used in the warning logs written when a change request fails.
         */
        internal val TAG = ChangePasswordActivity::class.java.getSimpleName()
        /**
         * Intent extra key for the user id that onCreate reads and every change request carries.
         */
        val EXTRA_USER_ID = "com.cynovio.holmes.EXTRA_USER_ID"
        /**
         * Intent extra key for the boolean that decides whether the skip button is shown.
         */
        val EXTRA_SHOW_SKIP = "com.cynovio.holmes.EXTRA_SHOW_SKIP"
    }
}

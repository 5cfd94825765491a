/*
 * Runs device registration by swapping fragments in one container and serving as their
 * RegistrationCallBack. onCreate sends the user to login when the session already holds a device
 * id; otherwise it shows the registration fragment. requestForOTP runs the OTP use case through
 * the use-case handler and reports the result by posting events to the shared event bus instead of
 * returning it. Only the success event has a subscriber here: it hides progress, shows a toast
 * chosen by isAuthByEmail, and adds or reveals the OTP fragment. isAuthByEmail is set by
 * showEmailFragment or showMobileFragment, so one of them should run before the OTP request for
 * the toast and the OTP fragment's mode to match.
 */
package com.cynovio.mpower.presentation.registration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.cynovio.holmes.commons.extensions.android.getColorCompat
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.MobileNumberModel
import com.cynovio.mpower.data.api.model.RequestIdModel
import com.cynovio.mpower.domain.usecase.RequestOTPUseCase
import com.cynovio.mpower.presentation.AuthenticateActivity
import com.cynovio.mpower.presentation.login.LoginActivity
import com.cynovio.mpower.presentation.registration.event.OTPRequestFailedEvent
import com.cynovio.mpower.presentation.registration.event.OTPRequestSuccessEvent
import com.cynovio.mpower.util.Injection
import com.google.common.eventbus.Subscribe

import pub.devrel.easypermissions.EasyPermissions

/**
 * Activity for registering an mPower device.
 */

class RegistrationActivity : AuthenticateActivity(), RegistrationCallBack, EasyPermissions.PermissionCallbacks {

    /**
     * Handler for executing use cases.
     */
    private lateinit var useCaseHandler: UseCaseHandler

    /**
     * [Fragment] to get mobile number from user.
     */
    private var mobileAuthenticationFragment: MobileAuthenticationFragment? = null

    /**
     * [Fragment] to get email id from user.
     */
    private var emailAuthenticationFragment: EmailAuthenticationFragment? = null

    /**
     * First fragment shown; while it is added, back finishes the activity instead of popping
     * fragments.
     */
    private var registrationFragment: RegistrationFragment? = null
    /**
     * Use case for requesting an OTP.
     */
    private lateinit var deviceRegistrationUseCase: RequestOTPUseCase

    /**
     * Progress layout for showing while registration process build in background.
     */
    private var progressLayout: LinearLayout? = null

    /**
     * [Fragment] to get OTP from user.
     */
    private var otpRegistrationFragment: OtpRegistrationFragment? = null

    /**
     * [EasyPermissionProvider].
     */
    private var permissionProvider: PermissionProvider? = null

    /**
     * This is true when device authenticate with Email.
     */
    private var isAuthByEmail: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        // Pans the window rather than resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Stores this activity in the inherited context field, which the success handler later
        // passes to ToastManager.
        context = this

        useCaseHandler = InjectionCore.provideUseCaseHandler()
        deviceRegistrationUseCase = Injection.provideRequestOTPUseCase()
        permissionProvider = EasyPermissionProvider (this)


        // Must be assigned before showProgressBar runs, because that method force-unwraps it.
        progressLayout = findViewById(R.id.registration_status_progress) as LinearLayout

        // setup status bar color
        this.getWindow().setStatusBarColorCompat(getColorCompat(R.color.primary_dark))

        // Each fragment is created once and reused; the show methods force-unwrap these fields, so
        // they must be set before any callback arrives.
        mobileAuthenticationFragment = MobileAuthenticationFragment ()
        emailAuthenticationFragment = EmailAuthenticationFragment ()
        otpRegistrationFragment = OtpRegistrationFragment ()
        registrationFragment = RegistrationFragment()

        // skip registration when a device id is already stored in the session preferences
        val sessionPreferences = sessionPreferences
        // Throws if sessionPreferences is null; a null or empty deviceId counts as unregistered
        // and leads to the registration fragment.
        if (!TextUtils.isEmpty(sessionPreferences!!.deviceId)) {
            callLoginActivity()
        }else {
            showRegistrationFragment ()
        }
    }

    override fun onBackPressed() {
        when {
            // Branches are checked in order. onCreate assigns all four fields and nothing here
            // clears them, so any case the first branch misses falls to default back handling in
            // the second.
            registrationFragment!=null && registrationFragment!!.isAdded -> finish()
            mobileAuthenticationFragment!=null -> super.onBackPressed()
            emailAuthenticationFragment!=null -> super.onBackPressed()
            otpRegistrationFragment!=null -> super.onBackPressed()
            else -> finish()
        }
    }

    override fun showProgressBar(showProgress: Boolean) {
        // VISIBLE or GONE, so a hidden progress layout takes no space.
        progressLayout!!.visibility = if (showProgress) View.VISIBLE else View.GONE
    }


    override fun requestForOTP(mobileNumberModel: MobileNumberModel) {
        // Returns nothing; the outcome reaches subscribers only as an OTPRequestSuccessEvent or
        // OTPRequestFailedEvent on the bus.
        useCaseHandler.execute(deviceRegistrationUseCase,
                UseCaseRequest(mobileNumberModel),
                object : UseCaseCallback<UseCaseResponse<RequestIdModel>> {
                    override fun onSuccess(response: UseCaseResponse<RequestIdModel>?) {

                        // The response body is ignored; an anonymous OTPRequestSuccessEvent
                        // instance is enough to trigger the subscriber.
                        EventBusFactory.getInstance().eventBus.post(
                                object : OTPRequestSuccessEvent {})
                    }

                    // An HTTP failure arrives wrapped as the exception's cause and yields a
                    // failure event with status code, error code and message; each force-unwrap
                    // throws if that value is null.
                    override fun onFailure(error: Exception) {

                        // post failure event to bus subscriber
                        if (error.cause is HttpResponseException) {
                            val e = error.cause as HttpResponseException

                            EventBusFactory.getInstance().eventBus.post(
                                    OTPRequestFailedEvent(e.statusCode, e.errorCode!!, e.message!!)
                            )
                        } else {
                            // Any other failure carries only its message, and a null message
                            // throws here.
                            EventBusFactory.getInstance().eventBus.post(
                                    OTPRequestFailedEvent(error.message!!)
                            )
                        }

                    }
                })
    }

    /**
     * Launch the login activity.
     */
    override fun callLoginActivity() {
        val loginIntent = LoginActivity.getDefaultIntent(this)
        startActivity(loginIntent)
    }

    override fun showEmailFragment() {
        // Set before the fragment is shown because the success handler and the OTP fragment read
        // it later.
        isAuthByEmail=true
        ActivityUtils.addBackEnabledFragment(supportFragmentManager, R.id.registration_container,
                emailAuthenticationFragment!!, EMAIL_AUTH_FRAGMENT)
    }

    override fun showMobileFragment() {
        isAuthByEmail=false
        val handler = Handler()
        // Handler() binds to the calling thread's looper, so the fragment transaction runs in a
        // later message instead of inside this call.
        handler.post {
            ActivityUtils.addBackEnabledFragment(supportFragmentManager, R.id.registration_container,
                    mobileAuthenticationFragment!!, MOBILE_AUTH_FRAGMENT)
        }
    }

    override fun showRegistrationFragment() {
        val ft: android.support.v4.app.FragmentTransaction=supportFragmentManager.beginTransaction()
        // replace removes whatever fragment currently sits in the container; commit schedules the
        // transaction rather than running it at once.
        ft.replace(R.id.registration_container, registrationFragment!!, REGISTRATION_FRAGMENT)
        ft.commit()
    }

    private fun showOtpRegistrationFragment() {
        // Copied on every call so the OTP fragment follows the latest email/mobile choice.
        otpRegistrationFragment?.isAuthByEmail = isAuthByEmail

        // Looking the fragment up by tag avoids adding it twice on a repeated success; if it
        // exists, its relative_user_key_id layout is made visible again, and view!! throws if the
        // fragment has no view.
        if(supportFragmentManager.findFragmentByTag(OTP_VERIFICATION_FRAGMENT)==null) {
            ActivityUtils.addBackEnabledFragment(supportFragmentManager, R.id.registration_container,
                    otpRegistrationFragment!!, OTP_VERIFICATION_FRAGMENT)
        } else {
            otpRegistrationFragment!!.view!!.findViewById<RelativeLayout>(R.id.relative_user_key_id)
                    .visibility = View.VISIBLE
        }
    }

    /**
     * Invoked by the event bus when requestForOTP posts a success event.
     */
    @Subscribe fun onResistrationSuccessEvent (event: OTPRequestSuccessEvent){

        Logger.i(TAG, "Device Registration success.")

        if(!isAuthByEmail){
            ToastManager.showToast(context, getString(R.string.toast_mobile_otp_notif))
        }else{
            ToastManager.showToast(context, getString(R.string.toast_email_otp_notif))
        }

        // hide progress bar
        showProgressBar(false)
        showOtpRegistrationFragment()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded to the permission provider that onCreate built around this activity.
        permissionProvider!!.onRequestPermissionsResult(requestCode,permissions,grantResults)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Grant and denial callbacks only log the request code and permission list.
        Logger.i(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.toString())
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Logger.w(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.toString())
    }

    companion object {
        val TAG = "RegistrationActivity"

        /**
         * Tags identify the fragments in the manager; only the OTP tag is looked up, to detect an
         * existing instance.
         */
        private const val MOBILE_AUTH_FRAGMENT = "com.cynovio.holmes.MOBILE_AUTH_FRAGMENT"
        private const val EMAIL_AUTH_FRAGMENT = "com.cynovio.holmes.EMAIL_AUTH_FRAGMENT"
        private const val OTP_VERIFICATION_FRAGMENT = "com.cynovio.holmes.OTP_VERIFICATION_FRAGMENT"
        private const val REGISTRATION_FRAGMENT = "com.cynovio.holmes.REGISTRATION_FRAGMENT"

        fun getDefaultIntent(context: Context): Intent {
            val intent = Intent(context, RegistrationActivity::class.java)
            // NEW_TASK with CLEAR_TASK clears the existing task, so registration becomes its root
            // and back leaves the app.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }
    }
}

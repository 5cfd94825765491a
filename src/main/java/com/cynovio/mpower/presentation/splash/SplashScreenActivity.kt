/*
 * Launch screen that decides where the user goes next. On each resume it records whether the
 * device has telephony and loads the default remote config. If that config marks a pre-release
 * build, it replaces the loading indicator with an opt-in panel, whose continue button then calls
 * handleOtpAndLogin. Otherwise it calls handleOtpAndLogin directly. handleOtpAndLogin chooses
 * between registration and login from the injected remote config and the stored device id, and
 * onPause cancels any start that is still waiting on handler.
 */
package com.cynovio.mpower.presentation.splash

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource
import com.cynovio.holmes.presentation.gesture.GestureActivity
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity
import com.cynovio.mpower.presentation.registration.RegistrationActivity
import com.cynovio.mpower.util.Injection
import kotlinx.android.synthetic.main.activity_splash_screen.*

class SplashScreenActivity : GestureActivity() {

    lateinit var context: Context
    lateinit var settingsDataSource: SettingsDataSource
    lateinit var sessionPreferences: SessionValuesDataSource

    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // A second instance opened on top of an existing task closes at once. Calling finish
        // inside onCreate means onResume never runs, and onResume needs the lateinit fields
        // assigned below.
        if (!isTaskRoot) {
            finish()
            return
        }
        context = this

        sessionPreferences = SessionLocalDataSource.getInstance(null)
        settingsDataSource = SettingsLocalDataSource.getInstance()

        remoteConfigDataSource = Injection.provideRemoteConfigDataSource()

        btnContinue.setOnClickListener { handleOtpAndLogin() }
        btnContactSupport.setOnClickListener { sendLogs() }
    }

    override fun onResume() {
        super.onResume()

        settingsDataSource.otpHasSmsFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

        // This new instance is read only for isPreRelease, while handleOtpAndLogin reads
        // remoteConfigDataSource. Success and failure take the same branch, so routing does not
        // depend on the load succeeding.
        val remoteConfig = FirebaseRemoteConfigDataSource(R.xml.remote_config_defaults)
        remoteConfig.loadDefaults(object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
                Logger.d(TAG, "Successfully loaded defeault remote config")
                if (remoteConfig.isPreRelease) showPreReleaseMessage()
                else handleOtpAndLogin()
            }

            override fun onFailure(e: Exception) {
                Logger.w(TAG, "Failed to load default remote config.")
                if (remoteConfig.isPreRelease) showPreReleaseMessage()
                else handleOtpAndLogin()
            }
        })

    }

    override fun onPause() {
        // Drops a pending registration launch so it cannot fire after the screen has left the
        // foreground.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    private fun showPreReleaseMessage() {
        loadingIndicatorContainer.visibility = View.GONE
        optInContainer.visibility = View.VISIBLE
    }

    private fun handleOtpAndLogin() {
        if (TextUtils.isEmpty(sessionPreferences.deviceId)) {
            sessionPreferences.deviceUniqueIdentifier = DeviceManager.getIdentifier(context)
        }
        // Example: if hasOtp is true and no deviceId is stored, registration opens after 1500 ms.
        // If a deviceId is stored, login opens at once. A null or false hasOtp takes the else
        // branch.
        if (remoteConfigDataSource?.hasOtp == true) {
            if (TextUtils.isEmpty(sessionPreferences.deviceId)) {
                // Clears any earlier pending launch, so repeated calls from resume and from the
                // continue button queue only one.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    startActivity(RegistrationActivity.getDefaultIntent(context))
                }, 1500)
            } else {
                startActivity(LoginActivity.getDefaultIntent(context))
            }
        } else {
            // Without OTP, the API URL and the tenant key from remote config are saved to the
            // session before login starts.
            sessionPreferences.baseUrl = remoteConfigDataSource!!.apiUrl
            sessionPreferences.tenantKey = remoteConfigDataSource!!.tenantKey
            startActivity(LoginActivity.getDefaultIntent(context))
        }
    }

    companion object {
        private val TAG = SplashScreenActivity::class.java.name
    }
}

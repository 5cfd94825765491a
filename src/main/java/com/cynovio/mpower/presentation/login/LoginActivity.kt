/*
 * Login screen that hosts LoginFragment in its container and runs start-up checks for Google Play
 * services and location permission. Callers build it through the companion intents, which clear
 * the task so login becomes its only activity. A compatibility flag from the intent decides
 * whether a persistent warning Snackbar appears. The activity registers itself on the shared event
 * bus in onResume, so the inherited config-download handler can fire.
 */
package com.cynovio.mpower.presentation.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.android.getColorCompat
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.AlertManager
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.AuthenticateActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import java.io.Serializable

class LoginActivity : AuthenticateActivity() {

    private lateinit var loginFragment: LoginFragment

    private var permissionProvider: PermissionProvider? = null

    /**
     * Set from the intent in onCreate.
     */
    private var isMobileWebVersionCompatible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // A missing or null extra reads as true, so getDefaultIntent shows no warning. Only an
        // explicit false, as from getCheckVersionIntent(ctx, false), shows the Snackbar.
        isMobileWebVersionCompatible = intent
                .getBooleanExtra(LoginActivity.EXTRA_IS_MOBILE_WEB_VERSION_COMPATIBLE, true)
        // Set before the checks below, because checkPlayServices and showLoginFragment use
        // context.
        context = this
        loginFragment = LoginFragment()
        window.setStatusBarColorCompat(getColorCompat(R.color.primary_dark))
        checkPlayServices()
        showLoginFragment()
        checkLocationPermission()
        if (!isMobileWebVersionCompatible) {
            Snackbar.make(findViewById(android.R.id.content),
                          resources.getString(R.string.msg_all_version_compatibility),
                          Snackbar.LENGTH_INDEFINITE)
                    .show()
        }
        sessionPreferences!!.resetDismissedInternetConnectionMessage()
    }

    override fun onResume() {
        super.onResume()
        // Registering here makes the @Subscribe handler inherited from AuthenticateActivity
        // receive ConfigBundleDownloadEvent.
        EventBusFactory.getInstance().eventBus.register(this)
    }

    fun showLoginFragment() {
        if (supportActionBar != null) {
            supportActionBar!!.title = context.getString(R.string.app_name)
        }
        val transaction = supportFragmentManager.beginTransaction()
        // replace drops any fragment already in the container and tags this one LOGIN_FRAGMENT so
        // it can be found by tag.
        transaction.replace(R.id.login_container, loginFragment, LoginActivity.LOGIN_FRAGMENT)
        transaction.commit()
    }

    private fun checkPlayServices(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
        // A recoverable error is only logged and still returns true. Any other failure shows a
        // warning dialog and returns false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.e(TAG, "GoogleApiClient connection has failed: " + GooglePlayServicesUtil.getErrorString(resultCode))
            } else {
                AlertManager.showMessageDialog(context,
                                               getString(R.string.error_title_warning),
                                               getString(R.string.unavailable_google_play_service))
                return false
            }
        }
        return true
    }

    private fun checkLocationPermission() {
        permissionProvider = EasyPermissionProvider(this)
        // Asks only when neither coarse nor fine location is granted. Either grant alone skips the
        // request.
        if (!permissionProvider!!.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !permissionProvider!!.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            val rationale = String.format(
                    getString(R.string.rationale_location),
                    getString(R.string.app_name)
            )
            permissionProvider!!.requestPermissions(
                    String.format(rationale, rationale), LoginActivity.RC_COARSE_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    companion object {

        val LOGIN_FRAGMENT = "com.cynovio.holmes.LOGIN_FRAGMENT"
        val EXTRA_IS_MOBILE_WEB_VERSION_COMPATIBLE = "com.cynovio.holmes.EXTRA_IS_VERSION_COMPATIBLE"
        private val TAG = "LoginActivity"
        /**
         * Request code that identifies the location-permission result.
         */
        private val RC_COARSE_FINE_LOCATION = 302

        fun getDefaultIntent(context: Context): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK finishes all activities in the target task, so Back cannot
            // return to screens behind login.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }

        fun getCheckVersionIntent(context: Context, isMobileWebVersionCompatible: Boolean? = true): Intent {
            val intent = LoginActivity.getDefaultIntent(context)
            intent.putExtra(LoginActivity.EXTRA_IS_MOBILE_WEB_VERSION_COMPATIBLE,
                            isMobileWebVersionCompatible as Serializable?)
            return intent
        }
    }
}

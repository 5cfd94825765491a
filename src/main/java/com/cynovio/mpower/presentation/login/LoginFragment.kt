package com.cynovio.mpower.presentation.login

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.domain.usecase.version.VersionCheckException
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.config.event.ConfigBundleDownloadEvent
import com.cynovio.holmes.service.LoginService
import com.cynovio.holmes.service.PermissionService
import com.cynovio.holmes.service.UserService
import com.cynovio.holmes.util.APIExceptionHandlerUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.AuthModel
import com.cynovio.mpower.data.api.model.AuthenticateResponseModel
import com.cynovio.mpower.presentation.changepassword.ChangePasswordActivity
import com.cynovio.mpower.presentation.login.event.AuthFailedEvent
import com.cynovio.mpower.presentation.login.event.ForceLoginOfflineEvent
import com.cynovio.mpower.presentation.login.event.LoginFailedEvent
import com.cynovio.mpower.presentation.login.event.LoginSuccessEvent
import com.cynovio.mpower.presentation.registration.RegistrationActivity
import com.cynovio.mpower.util.Injection
import com.google.common.eventbus.Subscribe

/**
 * Login form. With a network the device is authenticated (OTP mode), the app version is checked
 * against the web version and the credentials are posted to the server; without a network, or
 * when the server cannot be reached, the credentials are checked against the stored login info.
 * A successful login fills the session and hands off to the config download, or to the change
 * password screen when the server asks for it.
 */
class LoginFragment : BaseFragment() {

    private var loginView: View? = null
    private var loginFormView: View? = null
    private var loginStatusView: View? = null
    private var usernameLayout: TextInputLayout? = null
    private var passwordLayout: TextInputLayout? = null

    private var remoteConfigDataSource: RemoteConfigDataSource? = null
    private lateinit var useCaseHandler: UseCaseHandler

    /**
     * The user name as entered, and the password in the form the server receives it (AES
     * encrypted when the web asks for encrypted authentication).
     */
    private var username: String = ""
    private var password: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Whoever reaches the login screen is logged out until the next login succeeds.
        sessionPreferences.isLoggedIn = false
        sessionPreferences.isLoggedInOnline = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        remoteConfigDataSource = Injection.provideRemoteConfigDataSource()
        useCaseHandler = Injection.provideUseCaseHandler()
        if (loginView == null) {
            loginView = inflater.inflate(R.layout.fragment_login, container, false)
            loginFormView = loginView!!.findViewById(R.id.login_form)
            loginStatusView = loginView!!.findViewById(R.id.login_status)
            usernameLayout = loginView!!.findViewById(R.id.input_email)
            passwordLayout = loginView!!.findViewById(R.id.input_password)
            (loginView!!.findViewById(R.id.btn_sign_in) as Button).setOnClickListener { attemptLogin() }
            passwordLayout!!.editText!!.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin()
                    true
                } else {
                    false
                }
            }
        }
        showProgress(false)
        return loginView
    }

    private fun showProgress(show: Boolean) {
        loginStatusView!!.visibility = if (show) View.VISIBLE else View.GONE
        loginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Empty fields are rejected with a field error and no request is sent.
     */
    private fun attemptLogin() {
        usernameLayout!!.error = null
        passwordLayout!!.error = null
        username = usernameLayout!!.editText!!.text.toString().trim()
        password = passwordLayout!!.editText!!.text.toString()

        if (TextUtils.isEmpty(username)) {
            usernameLayout!!.isErrorEnabled = true
            usernameLayout!!.error = getString(R.string.error_field_required)
            usernameLayout!!.requestFocus()
            return
        }
        if (TextUtils.isEmpty(password)) {
            passwordLayout!!.isErrorEnabled = true
            passwordLayout!!.error = getString(R.string.error_field_required)
            passwordLayout!!.requestFocus()
            return
        }

        Logger.i(TAG, "Login attempt by $username")
        showProgress(true)
        if (APIExceptionHandlerUtil.isNetworkNotAvailable) {
            postForceLoginOffline("No network connection")
        } else if (remoteConfigDataSource?.hasOtp == true) {
            authenticateDevice()
        } else {
            checkVersion()
        }
    }

    /**
     * OTP mode: the registered device is authenticated with the license server, which also
     * refreshes the tenant url and key. A device that is no longer registered goes back to
     * registration; an unreachable license server keeps the stored tenant.
     */
    private fun authenticateDevice() {
        val authModel = AuthModel(sessionPreferences.deviceId,
                remoteConfigDataSource?.authClientId,
                remoteConfigDataSource?.authClientSecret)
        useCaseHandler.execute(Injection.provideAuthenticationUseCase(), UseCaseRequest(authModel),
                object : UseCaseCallback<UseCaseResponse<AuthenticateResponseModel>> {
                    override fun onSuccess(response: UseCaseResponse<AuthenticateResponseModel>?) {
                        checkVersion()
                    }

                    override fun onFailure(error: Exception) {
                        Logger.w(TAG, "Device authentication failed: ${error.message}")
                        EventBusFactory.getInstance().eventBus.post(object : AuthFailedEvent {})
                    }
                })
    }

    private fun checkVersion() {
        useCaseHandler.execute(InjectionCore.provideCheckVersionUseCase(),
                UseCaseRequest(DeviceManager.getAppVersion(requireContext())),
                object : UseCaseCallback<UseCaseResponse<Void>> {
                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        loginOnline()
                    }

                    override fun onFailure(error: Exception) {
                        if (!isAdded) {
                            return
                        }
                        if (error is VersionCheckException) {
                            Logger.w(TAG, "Mobile version is not compatible with the web version.")
                            ToastManager.showToast(requireContext(), R.string.msg_all_version_compatibility)
                            EventBusFactory.getInstance().eventBus.post(object : LoginFailedEvent {})
                        } else {
                            handleOnlineFailure(error)
                        }
                    }
                })
    }

    /**
     * Posts the credentials; the web service then fetches the xsrf token before reporting success.
     */
    private fun loginOnline() {
        val loginModel = LoginModel(username, password, sessionPreferences.tenantKey)
        useCaseHandler.execute(InjectionCore.provideLoginUseCase(), UseCaseRequest(loginModel),
                object : UseCaseCallback<UseCaseResponse<AuthenticateModel>> {
                    override fun onSuccess(response: UseCaseResponse<AuthenticateModel>?) {
                        // The use case leaves the password in the form that was sent to the server.
                        password = loginModel.password ?: password
                        val result = response?.responseValue
                        EventBusFactory.getInstance().eventBus.post(object : LoginSuccessEvent {
                            override val authenticateModel: AuthenticateModel?
                                get() = result
                        })
                    }

                    override fun onFailure(error: Exception) {
                        if (!isAdded) {
                            return
                        }
                        handleOnlineFailure(error)
                    }
                })
    }

    /**
     * A request that got no response from the server falls back to the offline login; a response
     * with an error (e.g. a wrong password) is shown and ends the attempt.
     */
    private fun handleOnlineFailure(error: Exception) {
        if (error is NetworkException && error.httpResponseCode == 0) {
            postForceLoginOffline(error.message)
            return
        }
        Logger.w(TAG, "Login failed: $error")
        val message = if (error is NetworkException) {
            error.message ?: error.errorCode
        } else {
            APIExceptionHandlerUtil.getMessageForException(error, requireContext(), sessionPreferences.baseUrl ?: "")
        }
        if (message.isNullOrBlank()) {
            ToastManager.showToast(requireContext(), R.string.unknown_error)
        } else {
            ToastManager.showToast(requireContext(), message)
        }
        EventBusFactory.getInstance().eventBus.post(object : LoginFailedEvent {})
    }

    private fun postForceLoginOffline(cause: String?) {
        val event = ForceLoginOfflineEvent()
        event.cause = cause
        EventBusFactory.getInstance().eventBus.post(event)
    }

    @Subscribe
    fun onLoginSuccess(event: LoginSuccessEvent) {
        if (!isAdded) {
            return
        }
        val authenticateModel = event.authenticateModel
        val user = authenticateModel?.user
        if (authenticateModel == null || user == null || user.id == null) {
            ToastManager.showToast(requireContext(), R.string.unknown_error)
            EventBusFactory.getInstance().eventBus.post(object : LoginFailedEvent {})
            return
        }
        Logger.i(TAG, "Logged in online as ${user.id}")
        startSession(user)
        // The agent id is set by now, so the user goes into that agent's database.
        UserService().saveUser(user)
        // Kept for the next offline login.
        LoginService().saveSuccessfulLoginInfo(username, password, user.id!!)

        if (authenticateModel.isChangePassword) {
            val intent = Intent(requireContext(), ChangePasswordActivity::class.java)
            intent.putExtra(ChangePasswordActivity.EXTRA_USER_ID, user.id)
            intent.putExtra(ChangePasswordActivity.EXTRA_SHOW_SKIP, authenticateModel.isShowSkipButton)
            startActivity(intent)
        } else {
            EventBusFactory.getInstance().eventBus.post(object : ConfigBundleDownloadEvent {})
        }
    }

    @Subscribe
    fun onForceLoginOffline(event: ForceLoginOfflineEvent) {
        if (!isAdded) {
            return
        }
        Logger.i(TAG, "Logging in offline. Cause: ${event.cause}")
        val loginModel = LoginModel(username, password, sessionPreferences.tenantKey)
        // Checks the password against the stored login info and sets the agent id on success.
        val user = LoginService().loginOffline(loginModel)
        if (user == null) {
            Logger.w(TAG, "Offline login failed for $username")
            ToastManager.showToast(requireContext(), R.string.error_incorrect_password)
            EventBusFactory.getInstance().eventBus.post(object : LoginFailedEvent {})
            return
        }
        password = loginModel.password ?: password
        startSession(user)
        EventBusFactory.getInstance().eventBus.post(object : ConfigBundleDownloadEvent {})
    }

    @Subscribe
    fun onLoginFailed(event: LoginFailedEvent) {
        if (!isAdded) {
            return
        }
        showProgress(false)
    }

    @Subscribe
    fun onAuthFailed(event: AuthFailedEvent) {
        if (!isAdded) {
            return
        }
        // The device is no longer registered, so it has to register again.
        startActivity(RegistrationActivity.getDefaultIntent(requireContext()))
        activity?.finish()
    }

    /**
     * Fills the session with the logged in user, the credentials and the user's feature flags.
     */
    private fun startSession(user: User) {
        sessionPreferences.agentId = user.id
        sessionPreferences.tenantId = user.tenantId
        sessionPreferences.firstName = user.firstName
        sessionPreferences.lastName = user.lastName
        sessionPreferences.lastUserName = username
        sessionPreferences.lastPassword = password
        sessionPreferences.userMapEnabled = user.isMapEnabled
        val permissionService = PermissionService()
        sessionPreferences.isMessagingEnabled = permissionService.hasPermissionForMessaging(user)
        sessionPreferences.isWebViewEnabled = permissionService.hasPermissionForWebView(user)
        sessionPreferences.isLoggedIn = true
    }

    companion object {
        private const val TAG = "LoginFragment"
    }
}

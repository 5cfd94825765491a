/*
 * Runs the startup sequence after login. When the session is online it downloads the config;
 * otherwise it goes straight to the success path. It then checks for a rooted device, disabled
 * location and manual date/time before starting background services and opening the task list. The
 * presenter is its own callback for the download, so the result arrives in onSuccess or onFailure.
 * Device checks run one after another in a main-thread coroutine and their errors are collected
 * into one list for the view. Every failure path ends in showErrorScreen, which lets a later
 * locationToggled(true) log the user out.
 */
package com.cynovio.holmes.presentation.config

import com.cynovio.holmes.commons.async.BatchTaskFailedException
import com.cynovio.holmes.commons.extensions.exception.stackTraceString
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCase
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCaseResponse
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.config.ConfigDownloadUseCase
import com.cynovio.holmes.domain.usecase.fcm.RegisterFcmToWebUseCase
import com.cynovio.holmes.domain.usecase.security.CheckRootedDeviceUseCase
import com.cynovio.holmes.domain.usecase.security.RootedDeviceException
import com.cynovio.holmes.domain.usecase.task.GetAllTaskScreenUseCase
import com.cynovio.holmes.domain.usecase.user.UserMonitoringUpdateUseCase
import com.cynovio.holmes.location.domain.usecase.CheckDeviceLocationSettingsResponse
import com.cynovio.holmes.location.domain.usecase.CheckDeviceLocationSettingsUseCase
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.DeviceEventDelegate
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Simple presenter that downloads the config and displays a message to the user on success/failure.
 */
class ConfigDownloadPresenter(
        val view: ConfigDownloadContract.View,
        val navigator: ConfigDownloadContract.Navigator,
        private val sessionValuesDataSource: SessionValuesDataSource,
        private val settingsDataSource: SettingsDataSource,
        val useCaseHandler: UseCaseHandler,
        private val configDownloadUseCase: ConfigDownloadUseCase,
        private val registerFcmToWebUseCase: RegisterFcmToWebUseCase,
        private val getAllTaskScreenUseCase: GetAllTaskScreenUseCase,
        private val userMonitoringUseCase: UserMonitoringUpdateUseCase,
        private val checkRootedDeviceUseCase: CheckRootedDeviceUseCase,
        private val checkDeviceLocationSettingsUseCase: CheckDeviceLocationSettingsUseCase,
        private val checkDeviceTimeSettingsUseCase: CheckDeviceTimeSettingsUseCase = InjectionCore.provideCheckDeviceTimeSettingsUseCase()
) : ConfigDownloadContract.Presenter, UseCaseCallback<UseCaseResponse<Void>> {

  /**
   * Set once the download is handed to the handler and cleared in both callbacks, so start() does
   * not launch a second download while one is pending.
   */
  private var isDownloading: Boolean = false
  /**
   * Only ever set to true, by showErrorScreen; locationToggled checks it.
   */
  private var isShowingError = false

  init {
    // Registers this presenter with the view as soon as it is constructed.
    view.presenter = this
  }

  override fun start() {
    if (!isDownloading) {
      downloadConfig()
    }
  }

  override fun stop() {}

  override fun downloadConfig() {
    view.showProgress(true)
    if (sessionValuesDataSource.isLoggedInOnline) {
      // Passing this as the callback routes the download result to onSuccess or onFailure below.
      useCaseHandler.execute(configDownloadUseCase, this)
      isDownloading = true
    } else {
      // no need to run these checks if offline login. Should only be needed for online calls
      onSuccess(null)
    }
  }

  override fun locationToggled(enabled: Boolean) {
    // Only reacts while the device settings error screen is shown.
    if (isShowingError && enabled) {
      // Turning location on while the error screen is up sends the user to logout; turning it off
      // does nothing.
      navigator.logout()
    }
  }

  /**
   * Reached from the download or called directly with null for an offline login; the response
   * value is never read.
   */
  override fun onSuccess(response: UseCaseResponse<Void>?) {
    isDownloading = false

    // If user logged out while downloading, no need to do anything
    // going to task list screen complicates things.
    if (!sessionValuesDataSource.isLoggedIn) return


    // The success message is shown only when the download actually changed the config.
    if (sessionValuesDataSource.isConfigUpdated) {
      view.showDownloadSuccessMessage()
    }

    // A new MainScope is created on each call, so the view calls run on the main thread; stop()
    // does not cancel it.
    MainScope().launch {
      try {
        // The result is ignored. On a rooted device this throws RootedDeviceException, which skips
        // the remaining checks and jumps to the catch block.
        useCaseHandler.executeSuspending(checkRootedDeviceUseCase)

        val locationResponse = useCaseHandler.executeSuspending(checkDeviceLocationSettingsUseCase)
        // The nullable cast turns a missing response into null, and a null result counts as no
        // restriction.
        val locationServicesDisabled = locationResponse?.responseValue as CheckDeviceLocationSettingsResponse?

        val dateSettingsResponse = useCaseHandler.executeSuspending(checkDeviceTimeSettingsUseCase)
        val timeSettingsResponse = dateSettingsResponse?.responseValue as CheckDeviceTimeSettingsUseCaseResponse?

        val errors = ArrayList<DeviceSettingError>()
        // For example, manual time plus disabled location yields [ManualDateTime,
        // LocationDisabled], and both errors are shown together.
        if (timeSettingsResponse?.shouldRestrictAccess == true) {
          errors.add(DeviceSettingError.ManualDateTime)
        }
        if (locationServicesDisabled?.shouldRestrictAccess == true) {
          errors.add(DeviceSettingError.LocationDisabled)
        }

        if (errors.isNotEmpty()) {
          view.setErrorMessage(errors)
          showErrorScreen()
        } else {
          // Startup tasks run only when no restriction was found.
          startupTask()
        }

      } catch (t: Throwable) {
        // Only a rooted device gets a specific message; any other error is just logged before the
        // error screen is shown.
        when (t) {
          is RootedDeviceException -> view.setErrorMessage(listOf(DeviceSettingError.RootedDevice))
          else -> Logger.w(TAG, "Error retrieving device settings \n ${t.stackTraceString}")
        }
        showErrorScreen()
      }
    }
  }

  override fun onFailure(error: Exception) {
    isDownloading = false
    // A BatchTaskFailedException with any other error code is ignored: no message and no error
    // screen, and the progress indicator stays on.
    when (error) {
      is BatchTaskFailedException ->
        if (BatchTaskFailedException.REQUIRED_TASK_FAILED == error.errorCode) {
          view.showDownloadFailedMessage()
          showErrorScreen()
        }

      else -> {
        view.showDownloadFailedMessage()
        showErrorScreen()
      }
    }
  }

  /**
   * Loads the task screens. On success it starts the services, reports the GPS and login events,
   * registers the FCM token and opens the task list; on failure it shows the no-access screen.
   */
  private fun startupTask() {
    // load the task screens, then start the background services
    useCaseHandler.execute(getAllTaskScreenUseCase, object : UseCaseCallback<UseCaseResponse<List<TaskScreen>>> {
      override fun onSuccess(response: UseCaseResponse<List<TaskScreen>>?) {
        navigator.startHeartbeatService()
        navigator.startMessagePollService()
        navigator.restartLocationService()
        navigator.startArchivedTaskPurgeService()
        navigator.startTaskDisplayTextUpdateService()

        // Report the GPS state and the login to user monitoring
        val deviceEventDelegate = DeviceEventDelegate(LocationAwareApplication.context)
        val updateUserLocationUseCase = InjectionCore.provideUpdateUserLocationUseCase()
        // Reports GpsOn or GpsOff according to the GPS state at this moment.
        if (deviceEventDelegate.gps) {
          val payload = UserLocationModel(EventStatus.GpsOn)
          useCaseHandler.execute(updateUserLocationUseCase, UseCaseRequest(payload))
        } else {
          val payload = UserLocationModel(EventStatus.GpsOff)
          useCaseHandler.execute(updateUserLocationUseCase, UseCaseRequest(payload))
        }
        // The login event goes to the user-monitoring use case, not the location one.
        val payload = UserLocationModel(EventStatus.Login)
        useCaseHandler.execute(userMonitoringUseCase, UseCaseRequest(payload))

        // Registration needs both values; the !! below relies on them not changing between this
        // check and the read.
        if (sessionValuesDataSource.fcmRegistrationId != null && sessionValuesDataSource.agentId != null) {
          val registration = GoogleRegistration(sessionValuesDataSource.fcmRegistrationId!!, sessionValuesDataSource.agentId!!)
          useCaseHandler.execute(registerFcmToWebUseCase, UseCaseRequest(registration))
        }
        navigator.showTaskListScreen()
      }

      override fun onFailure(error: Exception) {
        navigator.showNoAccessScreen()
        // If a modified date was recorded but no task screens could be loaded, both stored dates
        // are cleared.
        if (settingsDataSource.lastConfigModifiedDate != null) {
          settingsDataSource.lastConfigModifiedDate = null
          settingsDataSource.lastConfigModifiedDateUi = null
          Logger.e(TAG, "Task screen is empty but last modified date is empty")
        }
      }
    })
  }

  /**
   * Shared by all failure paths: hides the progress indicator, shows the error view and enables
   * locationToggled.
   */
  private fun showErrorScreen() {
    isShowingError = true
    view.showProgress(false)
    view.showErrorView(true)
  }

  companion object {
    /**
     * The fully qualified class name, used as the log tag.
     */
    val TAG: String = ConfigDownloadPresenter::class.java.name
  }

}

/*
 * Sets up the application process: crash reporting, logging driven by remote config, and an
 * inactivity timer that logs the user out. Activity lifecycle callbacks start the timer once a
 * logged-in user reaches the task list, restart it on every resume, and track the most recently
 * started activity. Timer expiry, event bus logout requests and the location controller's
 * broadcastLogout all end in logout(), which stops the session, deletes read messages and opens
 * the logout screen. A broadcast receiver reports GPS on/off changes for logged-in users, and
 * speed test results show snackbars on the tracked activity.
 */
package com.cynovio.mpower.presentation

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.Snackbar

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.BugfenderLogger
import com.cynovio.holmes.commons.logs.CrashlyticsLogger
import com.cynovio.holmes.commons.logs.FileLogger
import com.cynovio.holmes.commons.logs.LogLevel
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.data.source.local.TaskVideoTranscodeSessionLocalDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.message.DeleteAllReadMessageUseCase
import com.cynovio.holmes.location.service.LocationProviderChangeContract
import com.cynovio.holmes.location.service.LocationProviderChangeController
import com.cynovio.holmes.location.service.LocationProviderChangedEvent
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.presentation.DeviceEventDelegate
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.Navigator
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity
import com.cynovio.mpower.presentation.logout.LogoutActivity
import com.crashlytics.android.Crashlytics
import com.google.common.eventbus.Subscribe
import com.google.firebase.FirebaseApp
import com.squareup.leakcanary.LeakCanary

import io.fabric.sdk.android.Fabric

import org.acra.ACRA
import org.acra.ReportingInteractionMode
import org.acra.annotation.ReportsCrashes

/**
 * ACRA reports crashes in toast mode, showing the crash_toast_text string to the user.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
class MPowerApplication : LocationAwareApplication(), LocationProviderChangeContract.Service {
    companion object {
        /**
         * Tag passed to every Logger call in this class.
         */
        const val TAG = "MPowerApplication"

        // Tick interval of the session timer, in milliseconds
        internal val SECOND = 1000L

        /**
         * Lives in the companion, so it is shared process-wide; it stays null until the first
         * provider broadcast, and a null never equals the current GPS state, so a logged-in user's
         * first broadcast is always reported.
         */
        private var lastGpsEnabled : Boolean? = null
    }

    /**
     * Assigned before the LeakCanary check, so it is set even in the analyzer process; logout()
     * dereferences it with !! and needs onCreate to have run.
     */
    private var useCaseHandler: UseCaseHandler? = null
    /**
     * Replaced with a freshly provided use case on every logout.
     */
    private var deleteAllReadMessageUseCase: DeleteAllReadMessageUseCase? = null
    private val eventBus = EventBusFactory.getInstance().getEventBus()

    /**
     * Lazy, so the controller is only built on the first GPS change seen while logged in; it gets
     * this application as its service, whose broadcastLogout is defined at the end of the class.
     */
    private val locationProviderChangeController by lazy {
        LocationProviderChangeController(locationProviderChangeService = this)
    }

    override fun onCreate() {
        super.onCreate()

        // Init for use case handler
        useCaseHandler = InjectionCore.provideUseCaseHandler()

        // Returning here skips everything below, so in the analyzer process there is no receiver,
        // no lifecycle callbacks and no event bus registration.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }
        LeakCanary.install(this)

        // Register receiver for saving last gps enabled state
        val filter = IntentFilter("android.location.PROVIDERS_CHANGED")
        // Unregistered in onTerminate; the receiver body reads sessionValuesDataSource, which may
        // still be null if a broadcast comes before the assignments below.
        registerReceiver(gpsOnOffReceiver, filter)

        isSessionExpired = false

        // Kept in a field so the same instance can be unregistered in onTerminate.
        activityLifecycleCallback = ActivityLifecycleCallback()

        settingsPreferences = SettingsLocalDataSource.getInstance()
        sessionValuesDataSource = SessionLocalDataSource.getInstance()

        // Its stored transcode statuses are cleared further down on every process start.
        val ttSessionDataSource = TaskVideoTranscodeSessionLocalDataSource.getInstance(context)

        // Setup ACRA for crash reports
        ACRA.init(this)

        registerActivityLifecycleCallbacks(activityLifecycleCallback)

        // Needed for onLogout and onSpeedTestComplete to receive LogoutEvent and
        // SpeedTestCompleteEvent.
        eventBus.register(this)

        Fabric.with(this, Crashlytics())

        FirebaseApp.initializeApp(this)

        HttpUtil.initialize(this)

        // The XML resource holds the values the data source falls back on when a fetch fails.
        val configDataSource = FirebaseRemoteConfigDataSource(R.xml.remote_config_defaults)

        // Both branches call initLogger, so the file, Bugfender and Crashlytics loggers are
        // attached only after the load reports back, whichever way it ends.
        configDataSource.load(object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
                initLogger(configDataSource)

                // The remote API url and tenant key are copied into the session values only when
                // hasOtp is false; otherwise the stored ones are kept.
                if (configDataSource.hasOtp == false) {
                    sessionValuesDataSource?.baseUrl = configDataSource.apiUrl
                    sessionValuesDataSource?.tenantKey = configDataSource.tenantKey
                }

                // Device info records which config id and auth url are in effect, so logs from
                // either branch can be tied to a configuration.
                Logger.setDeviceInfo("remote_config_id", configDataSource.getConfigId())
                Logger.setDeviceInfo("auth_url", configDataSource.authUrl)
                Logger.setDeviceInfo("remote_config_fetch_status", "Success")
                Logger.d(TAG, "Successfully loaded remote config ${configDataSource.getConfigId()}")
            }

            // On failure the same object is still read, so the logger setup and device info use
            // whatever values it holds after a failed fetch.
            override fun onFailure(e: Exception) {
                initLogger(configDataSource)

                Logger.setDeviceInfo("remote_config_id", configDataSource.getConfigId())
                Logger.setDeviceInfo("auth_url", configDataSource.authUrl)
                Logger.setDeviceInfo("remote_config_fetch_status", "Failed")
                Logger.w(TAG, "Failed to load remote config. Reverting to default.")
            }
        })

        ttSessionDataSource.clearTaskVideoTranscodeStatuses()

        // Copies the session's lastConfigModifiedDate into settings only when settings has none,
        // so an existing settings value is never overwritten.
        if (settingsPreferences?.lastConfigModifiedDate == null) {
            settingsPreferences?.lastConfigModifiedDate = (
                    sessionValuesDataSource?.lastConfigModifiedDate
            )
        }
    }

    override fun onTerminate() {
        super.onTerminate()

        // Undoes the registrations made in onCreate.
        unregisterActivityLifecycleCallbacks(activityLifecycleCallback)
        EventBusFactory.getInstance().getEventBus().unregister(this)
        unregisterReceiver(gpsOnOffReceiver)
    }

    /**
     * A timeout of zero or less falls back to 15 * 60 * 1000 = 900000 ms; otherwise the setting is
     * used directly as milliseconds, so 300000 gives a five-minute timer. A timer that is replaced
     * here is not cancelled, but the identity check in SessionTimer.onFinish keeps it from logging
     * out.
     */
    fun startSession() {
        // Requires onCreate to have set settingsPreferences, or the !! throws.
        val timeout = settingsPreferences!!.timeout
        sessionTimer = if (timeout <= 0) SessionTimer(15 * 60 * 1000L)
                       else SessionTimer(timeout.toLong())
        sessionTimer!!.start()
        // Clears the expired flag so the new session's timer can trigger a logout again.
        isSessionExpired = false
    }

    /**
     * Cancels and drops the current timer; calling it when there is no timer does nothing.
     */
    fun endSession() {
        if (sessionTimer != null) {
            sessionTimer!!.cancel()
            sessionTimer = null
        }
    }

    /**
     * The config's logLevel is used as an ordinal into LogLevel.values(): a value of 2 selects the
     * third constant. The max log file size caps both the file logger and the Bugfender storage.
     */
    private fun initLogger(configDataSource: RemoteConfigDataSource) {
        val logLevel = configDataSource.logLevel.let(LogLevel.values()::get)
        val logFileSize = configDataSource.maxLogFileSize

        // A file logger is added only when the remote config enables it; the Bugfender and
        // Crashlytics loggers are always added.
        if (configDataSource.isLogFileEnabled()) {
            Logger.addLogger(FileLogger(context, logLevel, logFileSize))
        }

        Logger.addLogger(BugfenderLogger(
                currentLogLevel = logLevel,
                context = this,
                key = configDataSource.bugfenderKey,
                isDebug = true,
                isCrashReportingEnable = false,
                maximumStorage = logFileSize))

        Logger.addLogger(CrashlyticsLogger(logLevel), false)

        Logger.setDeviceInfo("build_version", "3.7.47 (30074700)")
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridable Methods
    ///////////////////////////////////////////////////////////////////////////

    override fun getNavigator(): Navigator? {
        // Returns a new navigator on every call.
        return MPowerNavigator()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ///////////////////////////////////////////////////////////////////////////

    inner class ActivityLifecycleCallback : Application.ActivityLifecycleCallbacks {

        /**
         * Opening the login screen drops the timer reference without cancelling it, and
         * SessionTimer's identity check then ignores that timer. A session starts only when the
         * task list is created with no timer running and the user is logged in, so recreating the
         * task list does not restart a running session.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            //Disable session timer until logged in.
            if (activity is LoginActivity) {
                sessionTimer = null
            }

            if (sessionTimer == null && activity is TaskListActivity)
                if (sessionValuesDataSource != null && sessionValuesDataSource!!.isLoggedIn) {
                    startSession()
                }
        }

        /**
         * The most recently started activity hosts the connectivity snackbars and decides focus in
         * onActivityStopped.
         */
        override fun onActivityStarted(activity: Activity) {
            lastActivity = activity

            SessionLocalDataSource.getInstance().isAppOnFocus = true
        }

        /**
         * Every resume of any activity counts as user interaction and restarts the inactivity
         * countdown.
         */
        override fun onActivityResumed(activity: Activity) {
            onInteraction()
        }

        /**
         * Focus is cleared only when the stopped activity is the last one started; when moving
         * from A to B, B starts before A stops, so A's stop leaves the app focused.
         */
        override fun onActivityStopped(activity: Activity) {
            if (lastActivity == activity) {
                SessionLocalDataSource.getInstance().isAppOnFocus = false
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        }

        private fun onInteraction() {
            // No timer means no session (before login, or after endSession), so resumes do
            // nothing.
            if (sessionTimer == null) {
                return
            }

            if (isSessionExpired) {
                logout(LogoutEvent.Trigger.INACTIVITY)
            }

            // Restarting makes the countdown run its full length again from now.
            sessionTimer!!.cancel()
            sessionTimer!!.start()
        }
    }

    /**
     * Ticks once per SECOND, but onTick does nothing; only onFinish matters.
     */
    private inner class SessionTimer(val millisInFuture: Long) : CountDownTimer(millisInFuture, SECOND) {
        override fun onFinish() {
            // The identity check ignores timers that startSession replaced or that were dropped
            // when the login screen opened, and the expired flag keeps a second finish from
            // logging out twice.
            if (!isSessionExpired && this === sessionTimer) {
                Logger.i(TAG, "User is inactive for ${millisInFuture}ms. Ending session...")
                isSessionExpired = true
                endSession()
                logout(LogoutEvent.Trigger.INACTIVITY)
            }
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * Shows a toast for the time-changed and location-toggled triggers, then logs out for any
     * trigger; a null trigger skips the toast and still logs out with null.
     */
    @Subscribe
    fun onLogout(event: LogoutEvent) {
        Logger.i(TAG, "Logout triggered: ${event.trigger}")
        event.trigger?.let {
            when(it) {
                 LogoutEvent.Trigger.TIME_CHANGED ->
                     ToastManager.showToast(this, R.string.error_msg_config_download_manual_date_time)
                 LogoutEvent.Trigger.LOCATION_TOGGLED ->
                     ToastManager.showToast(context,
                             R.string.error_msg_auto_logout_location_disabled)
                 else -> {}
            }
        }

        logout(event.trigger)
    }

    /**
     * Does nothing without a tracked activity. No internet and slow connection each attach a new
     * indefinite snackbar to that activity's content view and store it, so its dismiss action
     * hides the stored snackbar; any other result dismisses the stored one.
     */
    @Subscribe
    internal fun onSpeedTestComplete(event: SpeedTestCompleteEvent) {
        if (lastActivity != null) {
            when (event.result) {
                 SpeedTestCompleteEvent.SpeedTestResult.NO_INTERNET ->  {
                     connectivitySnackbar = Snackbar.make(
                             lastActivity!!.findViewById(android.R.id.content),
                             resources.getString(R.string.msg_all_no_internet),
                             Snackbar.LENGTH_INDEFINITE).setAction(
                             R.string.action_all_dismiss,
                             { connectivitySnackbar?.dismiss() })

                     connectivitySnackbar?.show()

                 }
                 SpeedTestCompleteEvent.SpeedTestResult.SLOW_CONNECTION -> {
                     connectivitySnackbar = Snackbar.make(
                             lastActivity!!.findViewById(android.R.id.content),
                             resources.getString(R.string.msg_all_slow_internet),
                             Snackbar.LENGTH_INDEFINITE).setAction(
                             R.string.action_all_dismiss,
                             { connectivitySnackbar?.dismiss() })
                     connectivitySnackbar?.show()
                 }
                 else -> connectivitySnackbar?.dismiss()
            }
        }
    }

    /**
     * Ending the session first stops the timer from firing during logout. The delete result is
     * only logged, and the logout screen opens with the trigger whether or not the delete
     * succeeds.
     */
    internal fun logout(logoutTrigger: LogoutEvent.Trigger?) {
        // Session is no longer active
        endSession()

        // Deletes all messages that are marked as read:
        deleteAllReadMessageUseCase = InjectionCore.provideDeleteAllReadMessageUseCase(context)
        useCaseHandler!!.execute(deleteAllReadMessageUseCase!!, object : UseCaseCallback<UseCaseResponse<Void?>?> {
            override fun onSuccess(successResponse: UseCaseResponse<Void?>?) {
                //successfully delete all read messages
                Logger.i(TAG,"Success fully deleted all read messages.")
            }

            override fun onFailure(exception: Exception) {
               //error while trying to delete all read messages.
                Logger.e(TAG, "Error while deleting all read messages.", exception)
            }
        })

        startActivity(LogoutActivity.getTriggerIntent(this, logoutTrigger))
    }

    private lateinit var activityLifecycleCallback: ActivityLifecycleCallback
    private var sessionTimer: SessionTimer? = null
    /**
     * Set to true only by SessionTimer.onFinish; reset by onCreate and startSession.
     */
    var isSessionExpired: Boolean = false
        internal set

    /**
     * Set in onCreate; it stays null in the LeakCanary analyzer process.
     */
    private var sessionValuesDataSource: SessionValuesDataSource? = null
    private var settingsPreferences: SettingsDataSource? = null

    var lastActivity: Activity? = null
    var connectivitySnackbar: Snackbar? = null

    /**
     * Example for a logged-in user: if the last state was false and GPS is now on, GpsOn is sent,
     * a LocationProviderChangedEvent(true) is posted, the settings check runs, and the stored
     * state becomes true. When no user is logged in, only the stored state is updated, so the next
     * report after login compares against the real current state.
     */
    private val gpsOnOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (sessionValuesDataSource?.isLoggedIn == true && context != null) {
                val isGpsEnabled = DeviceEventDelegate(context).gps
                val updateUserLocationUseCase = InjectionCore.provideUpdateUserLocationUseCase()

                // Broadcasts that leave the GPS state unchanged return here without reporting; the
                // stored value already matches.
                if(lastGpsEnabled == isGpsEnabled) {
                    return
                } else if (isGpsEnabled) {
                    useCaseHandler?.execute(updateUserLocationUseCase,
                            UseCaseRequest(UserLocationModel(EventStatus.GpsOn)))
                }
                else {
                    useCaseHandler?.execute(updateUserLocationUseCase,
                            UseCaseRequest(UserLocationModel(EventStatus.GpsOff)))
                }

                eventBus.post(LocationProviderChangedEvent(isGpsEnabled))
                locationProviderChangeController.checkLocationSettings()
            }

            // The stored state is read through DeviceManager, while the comparison above uses
            // DeviceEventDelegate.
            lastGpsEnabled = DeviceManager.isGpsLocationProviderEnabled(this@MPowerApplication)
        }
    }

    /**
     * Logs out with the LOCATION_TOGGLED trigger, so the location-disabled toast is not shown,
     * because that toast comes only from onLogout.
     */
    override fun broadcastLogout() {
        logout(LogoutEvent.Trigger.LOCATION_TOGGLED)
    }
}

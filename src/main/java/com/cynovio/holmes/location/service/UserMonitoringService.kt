/*
 * Runs as a started service with no binding. onCreate fetches the handler and data sources from
 * InjectionCore, and onStartCommand then sets up three things. It registers the logout receiver.
 * If location permission is granted, it starts fused location updates, which write each accepted
 * fix into the session, and registers the stored geofences. It also schedules a Timer for the
 * periodic LocationEventTask. onDestroy undoes each of these, using timer and
 * geofencePendingIntent to know what was set up.
 */
package com.cynovio.holmes.location.service

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.Looper

import com.cynovio.holmes.commons.extensions.android.hasLocationPermissions
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.location.data.source.LocationDataSource
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.service.UserService
import com.cynovio.holmes.util.InjectionCore
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.Timer
import java.util.TimerTask

/**
 * Monitors the user while logged in: keeps the session's current location up to date, records a
 * Time location event (and sends the recorded events) every mobilePullAgentLocationTime minutes,
 * and registers the stored geofences. Stops on the logout broadcast.
 */
class UserMonitoringService : Service() {
    /**
     * All four are set in onCreate, which runs before onStartCommand, so every later use finds
     * them initialized.
     */
    private lateinit var useCaseHandler: UseCaseHandler
    private lateinit var sessionValuesDataSource: SessionValuesDataSource
    private lateinit var settingsDataSource: SettingsDataSource
    private lateinit var remoteConfigDataSource: RemoteConfigDataSource

    /**
     * Non-null from the first start command with a positive interval until onDestroy; the null
     * check in onStartCommand keeps repeated start commands from scheduling a second timer.
     */
    private var timer: Timer? = null
    /**
     * Kept so onDestroy removes the geofences registered with it; stays null when no geofences
     * were added.
     */
    private var geofencePendingIntent: PendingIntent? = null

    private val locationProvider by lazy { LocationServices.getFusedLocationProviderClient(this) }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            // A null result, or one without a last location, is dropped.
            val location = result?.lastLocation ?: return
            // Mock locations are only accepted on pre-release builds, as in LocationDataSource.
            if (LocationDataSource.isFromMockProvider(location) && !remoteConfigDataSource.isPreRelease) {
                Logger.w(TAG, "Location from mock provider ignored.")
                return
            }
            // The latest accepted fix replaces the session's current location.
            sessionValuesDataSource.setCurrentLocation(location)
        }
    }

    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.i(TAG, "Logout broadcast received. Stopping user monitoring service.")
            // stopSelf leads to onDestroy, which cancels the timer and removes the location
            // updates, the geofences and this receiver.
            stopSelf()
        }
    }

    override fun onCreate() {
        Logger.d(TAG, "onCreate")
        super.onCreate()

        useCaseHandler = InjectionCore.provideUseCaseHandler()
        sessionValuesDataSource = InjectionCore.provideSessionValuesDataSource()
        settingsDataSource = InjectionCore.provideSettingsDataSource()
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand")
        this.registerReceiver(logoutReceiver, IntentFilter("com.cynovio.holmes.LOGOUT"))

        // Without permission only the timer below is set up; location updates and geofences are
        // skipped.
        if (hasLocationPermissions) {
            startLocationUpdates()
            addGeofences()
        } else {
            Logger.w(TAG, "No location permission, locations are not monitored.")
        }

        // The setting is in minutes; 0 turns the timed location events off.
        val interval = settingsDataSource.mobilePullAgentLocationTime * MINUTE_IN_MILLIS
        // Example: a setting of 15 gives 15 × 60000 = 900000 ms, so the first task runs 15 minutes
        // after start and then every 15 minutes; a negative setting also schedules nothing.
        if (timer == null && interval > 0) {
            timer = Timer()
            timer?.schedule(LocationEventTask(), interval, interval)
        }
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent, which is never read here.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Asks for a fix about every 60 s, accepts them as often as every 10 s, and only after the
        // device moved defaultLocationDistance metres.
        val request = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(LOCATION_UPDATE_INTERVAL)
            .setFastestInterval(LOCATION_FASTEST_UPDATE_INTERVAL)
            .setSmallestDisplacement(settingsDataSource.defaultLocationDistance.toFloat())
        // Callbacks are delivered on the main thread, so locationCallback's session write happens
        // there.
        locationProvider.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    /**
     * Exits from a stored geofence reach GeofenceTransitionIntentService.
     */
    @SuppressLint("MissingPermission")
    private fun addGeofences() {
        try {
            val geofences = UserService().getGeofences()
            // GeofencingRequest.Builder.build throws when no geofence was added, so an empty list
            // returns early and leaves geofencePendingIntent null.
            if (geofences.isEmpty()) {
                return
            }
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each start,
            // so the removal in onDestroy targets what was registered.
            val pendingIntent = PendingIntent.getService(this, 0,
                    Intent(this, GeofenceTransitionIntentService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            // INITIAL_TRIGGER_ENTER fires at once for geofences the device is already inside.
            val request = GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofences)
                    .build()
            // Adding completes asynchronously; a failure is only logged, and geofencePendingIntent
            // is still set below.
            LocationServices.getGeofencingClient(this).addGeofences(request, pendingIntent)
                    .addOnFailureListener { Logger.w(TAG, "Failed to add geofences: $it") }
            geofencePendingIntent = pendingIntent
        } catch (e: Exception) {
            // Any failure while reading or registering geofences leaves the service running
            // without them.
            Logger.w(TAG, "Geofences not available: $e")
        }
    }

    override fun onDestroy() {
        // Nulling it lets a later start schedule a fresh timer.
        timer?.cancel()
        timer = null
        locationProvider.removeLocationUpdates(locationCallback)
        geofencePendingIntent?.let { LocationServices.getGeofencingClient(this).removeGeofences(it) }
        try {
            // unregisterReceiver throws when the receiver is not registered, e.g. if
            // onStartCommand never ran; the exception is swallowed so super.onDestroy still runs.
            this.unregisterReceiver(logoutReceiver)
        } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * Inner, so run reaches the service's handler and session values.
     */
    inner class LocationEventTask : TimerTask() {
        /**
         * Runs on the Timer's thread: records a Time event, then sends the recorded events.
         */
        override fun run() {
            // While logged out nothing is recorded, but the timer keeps firing until the service
            // stops.
            if (!sessionValuesDataSource.isLoggedIn) {
                return
            }
            // The sync use case runs only after the Time event was recorded; if recording fails,
            // nothing is sent in this tick.
            useCaseHandler.execute(InjectionCore.provideUpdateUserLocationUseCase(),
                    UseCaseRequest(UserLocationModel(EventStatus.Time)),
                    { _ -> useCaseHandler.execute(InjectionCore.provideUserLocationSyncUseCase()) },
                    { error -> Logger.w(TAG, "Time location event not recorded: $error") })
        }
    }

    companion object {
        internal const val TAG = "UserMonitoringService"
        internal val TAG_DEVICE_EVENT_WAKELOCK = LocationAwareApplication.context.packageName + "::TAG_DEVICE_EVENT_WAKELOCK"
        /**
         * Converts mobilePullAgentLocationTime from minutes; the two location intervals below are
         * 60 s and 10 s in milliseconds.
         */
        private const val MINUTE_IN_MILLIS = 60 * 1000L
        private const val LOCATION_UPDATE_INTERVAL = 60 * 1000L
        private const val LOCATION_FASTEST_UPDATE_INTERVAL = 10 * 1000L

        /**
         * Stops a running monitoring service, then starts it again so it picks up the current
         * settings and geofences.
         */
        fun restartFrom(context: Context) {
            val intent = Intent(context, UserMonitoringService::class.java)
            // Stopping first makes the following start run onCreate and onStartCommand anew,
            // rereading the interval, distance and geofences.
            context.stopService(intent)
            context.startService(intent)
        }
    }
}

/*
 * Reads the device's last known location from the fused location provider and returns it as a
 * Deferred promise. Before asking the provider, it rejects if location permission is missing or no
 * location provider is enabled. Afterwards, it rejects a location flagged as mocked, unless the
 * remote config marks the build as pre-release.
 */
package com.cynovio.holmes.location.data.source

import android.annotation.SuppressLint
import android.location.Location
import android.os.Build
import com.cynovio.holmes.commons.deferred.Deferred
import com.cynovio.holmes.commons.extensions.android.hasLocationPermissions
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore
import com.google.android.gms.location.LocationServices

object LocationDataSource {

    /**
     * Built on first access, so LocationAwareApplication.context is read only when getLastLocation
     * first reaches the provider.
     */
    internal val locationProvider by lazy { LocationServices.getFusedLocationProviderClient(LocationAwareApplication.context) }
    internal val remoteConfig : RemoteConfigDataSource by lazy { InjectionCore.provideRemoteConfigDataSource() }

    /**
     * Get's last known location.
     **/
    @SuppressLint("MissingPermission")
    fun getLastLocation(): Deferred.Promise<Location> = Deferred<Location>().execute {
        // The checks run in order and only the first failing one rejects; the provider is queried
        // only when both pass.
        if(!LocationAwareApplication.context.hasLocationPermissions) {
            rejectWith(SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations."))
        }
        else if(!DeviceManager.hasLocationProviderEnabled(LocationAwareApplication.context)){
            rejectWith(NoLocationProviderEnabled("Device has no location provider enabled."))
        }
        else {
            locationProvider.lastLocation
                .addOnCompleteListener { task ->
                    if(!task.isSuccessful) return@addOnCompleteListener
                    // A null result skips the mock check and is resolved as null; in a pre-release
                    // build, mocked locations are resolved too.
                    if(task.result != null && isFromMockProvider(task.result!!) && !this@LocationDataSource.remoteConfig.isPreRelease) {
                        rejectWith(MockLocationException("Location returned is from mock provider."))
                    }
                    else {
                        resolve(task.result)
                     }
                }
                .addOnFailureListener { exception ->
                    rejectWith(exception)
                }
    }}

    /**
     * Location.isFromMockProvider exists only from API 18, so older devices count every location
     * as not mocked.
     */
    internal fun isFromMockProvider(location: Location): Boolean = Build.VERSION.SDK_INT >= 18 && location.isFromMockProvider
}

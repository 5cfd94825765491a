/*
 * Persists a circular geofence region as an ORMLite row and turns it into a Play services
 * Geofence, copying the id, transition types, centre, radius and expiration duration into the
 * builder.
 */
package com.cynovio.holmes.model.repo

import com.google.android.gms.location.Geofence
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "holmesGeofence")
class HolmesGeofence {

    @DatabaseField(id = true)
    var id: String? = null
    @DatabaseField
    var name: String? = null
    @DatabaseField
    var latitude: Double = 0.toDouble()
    @DatabaseField
    var longitude: Double = 0.toDouble()
    @DatabaseField
    var radius: Double = 0.toDouble()
    @DatabaseField
    var expirationDuration: Long = 0
    @DatabaseField
    var transitionType: Int = 0

    /**
     * Any of latitude, longitude or radius equal to exactly 0.0 makes this false, so a row at 0.0
     * latitude counts as invalid.
     */
    val isValid: Boolean
        get() = latitude != 0.0 && longitude != 0.0 && radius != 0.0

    fun toGeofence(): Geofence =
            Geofence.Builder().setRequestId(id)
                    .setTransitionTypes(transitionType)
                    .setCircularRegion(latitude, longitude, radius.toFloat())
                    .setExpirationDuration(expirationDuration)
                    .build()

}

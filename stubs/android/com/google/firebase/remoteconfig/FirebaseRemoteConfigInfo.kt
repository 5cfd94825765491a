// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo, read by
// FirebaseRemoteConfigDataSource: the last fetch's status and time, and the settings in force.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigInfo internal constructor() {

    @Volatile
    var lastFetchStatus: Int = FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET
        internal set

    /**
     * Time of the last successful fetch, -1 when there has been none.
     */
    val fetchTimeMillis: Long = -1L

    val configSettings = FirebaseRemoteConfigSettings(false)
}

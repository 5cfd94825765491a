// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (isDeveloperModeEnabled was
// removed in 21.x), read by FirebaseRemoteConfigDataSource.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings(val isDeveloperModeEnabled: Boolean)

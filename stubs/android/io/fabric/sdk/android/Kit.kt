// Stand-in for Fabric's io.fabric.sdk.android.Kit, the base of the Crashlytics stand-in.
package io.fabric.sdk.android

abstract class Kit<Result>

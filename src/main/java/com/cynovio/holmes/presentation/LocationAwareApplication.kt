/*
 * Application subclass that stores itself in a static so that classes without a Context can reach
 * application services, and creates the notification channels at startup.
 */
package com.cynovio.holmes.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.support.annotation.CallSuper
import android.support.multidex.MultiDexApplication

import com.cynovio.holmes.systemnotification.createServiceNotificationChannel
import com.cynovio.holmes.systemnotification.createWebNotificationChannel
import com.cynovio.holmes.util.Navigator

open class LocationAwareApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // This must run before anything reads contextApp; reading the lateinit field earlier
        // throws UninitializedPropertyAccessException.
        context = this
        createServiceNotificationChannel()
        createWebNotificationChannel()
    }

    /**
     * Returns null here, and subclasses that override it must call super.
     */
    @CallSuper
    open fun getNavigator(): Navigator? = null

    companion object {

        val TAG = "LocationAwareApplication"
        @SuppressLint("StaticFieldLeak")
        lateinit var context: LocationAwareApplication

        val contextApp: Context
            get() =  context.applicationContext

    }
}

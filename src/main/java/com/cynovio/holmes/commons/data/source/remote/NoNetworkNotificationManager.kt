/*
 * Contract for showing a no-network notice inside a root view, optionally tied to a fragment.
 */
package com.cynovio.holmes.commons.data.source.remote

import android.support.v4.app.Fragment
import android.view.View

interface NoNetworkNotificationManager {
    fun init(rootView: View, fragment: Fragment)

    fun destroy(fragment: Fragment)

    fun showNoNetworkNotification()

    fun init(rootView: View)
}

package com.cynovio.holmes.commons.ui.notification

import android.support.annotation.StringRes

/**
 * A short message shown inside the app's current screen. Set the message, then show.
 */
interface InAppNotification {

    fun setMessage(message: String): InAppNotification

    fun setMessage(@StringRes messageRes: Int): InAppNotification

    fun show()
}

package com.cynovio.holmes.commons.ui.activity

/**
 * Keeps a user session alive while the app is in use and ends it after a period of inactivity.
 */
interface SessionHandler {

    fun startSession()

    fun endSession()

    fun restart()

    fun isSessionExpired(): Boolean

    fun setSessionExpired(isSessionExpired: Boolean)
}

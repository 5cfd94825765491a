/*
 * Event asking for logout, with an optional trigger that gives the reason; @JvmOverloads also
 * gives Java callers a no-argument constructor.
 */
package com.cynovio.holmes.presentation

class LogoutEvent @JvmOverloads constructor(
        val trigger : Trigger? = null
) {

    enum class Trigger {
        VERSION_INCOMPATIBLE,
        INACTIVITY,
        UNAUTHORIZED,
        NO_ACCESS,
        USER_INITIATED,
        NOT_LOGGED_IN,
        INVALID_CONFIGURATION,
        LOCATION_TOGGLED,
        TIME_CHANGED
    }
}

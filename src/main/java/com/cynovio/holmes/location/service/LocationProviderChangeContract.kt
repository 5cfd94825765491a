/*
 * Controller checks the location settings; Service broadcasts a logout.
 */
package com.cynovio.holmes.location.service

interface LocationProviderChangeContract {

    interface Controller {
        fun checkLocationSettings()
    }

    interface Service {
        fun broadcastLogout()
    }
}

/*
 * Controller checks the network time setting; Service broadcasts a logout.
 */
package com.cynovio.holmes.datetime.service

interface NetworkTimeSettingChangedContract {

    interface Controller {
        fun checkNetworkTimeSettings()
    }

    interface Service {
        fun broadcastLogout()
    }
}

/*
 * Contract for asking the platform to compose an SMS.
 */
package com.cynovio.holmes.commons.device

import android.content.Context

interface DeviceService {
    fun sendSMS(context: Context, message: String, recipient: String)
}

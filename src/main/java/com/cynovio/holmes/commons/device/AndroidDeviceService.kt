/*
 * Hands an SMS to the device's messaging app using an sms: view intent with the body as an extra.
 */
package com.cynovio.holmes.commons.device

import android.content.Context
import android.content.Intent
import android.net.Uri

class AndroidDeviceService : DeviceService {
    override fun sendSMS(context: Context, message: String, recipient: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:$recipient"))
        intent.putExtra("sms_body", message)
        // NEW_TASK lets a non-activity context start this activity.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}

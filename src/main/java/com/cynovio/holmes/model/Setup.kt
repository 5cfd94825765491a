/*
 * Groups the app's setup sections; each is a read-only property that starts as null.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.view.AuthSetup

class Setup {
    val otpSettings: OtpSettings? = null
    val mobileSetup: MobileSetup? = null
    val purgeSetup: PurgeSetup? = null
    val authSetup: AuthSetup? = null
    val taskSetup: TaskSetup? = null
    val mapSettings: MapSettings? = null
}
